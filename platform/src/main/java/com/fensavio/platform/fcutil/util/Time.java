package com.fensavio.platform.fcutil.util;

public class Time {

    public static long millisecondsToRun(Runnable r) {
        long start = System.currentTimeMillis();
        r.run();
        return System.currentTimeMillis() - start;
    }

    /** Runs r and prints "title: N ms". */
    public static void printMillisecondsToRun(String title, Runnable r) {
        U.p(String.format("%s: %d ms", title, millisecondsToRun(r)));
    }
}

package com.fensavio.platform.fcutil.util;

import java.util.function.Supplier;

public class Time2 {

    /** Runs f, prints "title: N ms" and returns f's result. */
    public static <T> T printMillisecondsToRun(String title, Supplier<T> f) {
        long start = System.currentTimeMillis();
        T result = f.get();
        U.p(String.format("%s: %d ms", title, System.currentTimeMillis() - start));
        return result;
    }
}

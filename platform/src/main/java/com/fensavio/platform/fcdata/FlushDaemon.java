package com.fensavio.platform.fcdata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Flushes registered variables in a background thread, and once more when the program ends.
 */
public class FlushDaemon {

    public static final FlushDaemon instance = new FlushDaemon();

    private final List<BufferedVar<?>> vars = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FlushDaemon");
        t.setDaemon(true);
        return t;
    });

    private FlushDaemon() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> vars.forEach(BufferedVar::flush)));
    }

    /** var is flushed at most delayMs after it changes. */
    public void register(BufferedVar<?> var, long delayMs) {
        vars.add(var);
        timer.scheduleWithFixedDelay(var::flush, delayMs, delayMs, TimeUnit.MILLISECONDS);
    }
}

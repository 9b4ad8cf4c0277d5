package com.fensavio.platform.fcdata;

import java.util.function.Consumer;

/**
 * A value whose changes are handed to a flush function later, in one go, rather than on every set.
 */
public class BufferedVar<T> {

    private T value;
    private boolean changed = false;
    private final Consumer<T> flushFn;

    public BufferedVar(T initial, Consumer<T> flushFn) {
        this.value = initial;
        this.flushFn = flushFn;
    }

    public synchronized void set(T v) {
        value = v;
        changed = true;
    }

    /** Hands the value to the flush function if it changed since the last flush. */
    public void flush() {
        synchronized (flushFn) {
            T v;
            synchronized (this) {
                if (!changed)
                    return;
                changed = false;
                v = value;
            }
            flushFn.accept(v);
        }
    }
}

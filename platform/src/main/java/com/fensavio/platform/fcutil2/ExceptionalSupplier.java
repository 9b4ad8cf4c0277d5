package com.fensavio.platform.fcutil2;

import java.util.concurrent.Callable;

/**
 * A supplier that may throw E. It is also a Callable, so that where a method takes either, a
 * lambda goes to the ExceptionalSupplier form.
 */
@FunctionalInterface
public interface ExceptionalSupplier<R, E extends Exception> extends Callable<R> {
    R get() throws E;

    @Override
    default R call() throws E {
        return get();
    }
}

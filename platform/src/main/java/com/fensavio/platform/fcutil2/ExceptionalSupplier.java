package com.fensavio.platform.fcutil2;

/** A supplier that may throw E. */
@FunctionalInterface
public interface ExceptionalSupplier<R, E extends Exception> {
    R get() throws E;
}

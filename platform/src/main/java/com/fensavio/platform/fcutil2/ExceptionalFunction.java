package com.fensavio.platform.fcutil2;

/** A function that may throw E. */
@FunctionalInterface
public interface ExceptionalFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}

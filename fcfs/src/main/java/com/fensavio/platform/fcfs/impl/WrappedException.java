package com.fensavio.platform.fcfs.impl;

/**
 * Single RuntimeException class that has another Throwable inside of it. The unwrap() method
 * gives back the original exception. Having this as a wrapper makes it easier to handle
 * multiple possible exception types more simply.
 */
public class WrappedException extends RuntimeException {

    private static final long serialVersionUID = 1;
    
    public WrappedException(Throwable wrapped) {
        super(wrapped);
    }
    
    /**
     * Same as getCause(). It is null if null was wrapped.
     */
    public Throwable unwrap() {
        return getCause();
    }

}

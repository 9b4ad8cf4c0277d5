/*
 * Wraps a fair ReentrantReadWriteLock and adds helpers that run a function while holding the read
 * or write lock, then release it in a finally block even when the function throws.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A ReadWriteLock which is a little easier to use.
 */
public class RW2 implements ReadWriteLock {

    private ReadWriteLock rw = new ReentrantReadWriteLock(true); // fair ordering

    /**
     * The function receives null as its argument, and its checked exception type E passes through
     * unchanged.
     */
    private <T, E extends Exception> T withLock(Lock lock, ExceptionalFunction<Void, T, E> f) throws E {
        lock.lock();
        try {
            return f.apply(null);
        } finally {
            lock.unlock();
        }
    }

    public <T, E extends Exception> T rlock(ExceptionalFunction<Void, T, E> f) throws E {
        return withLock(rw.readLock(), f);
    }

    public <T, E extends Exception> T wlock(ExceptionalFunction<Void, T, E> f) throws E {
        return withLock(rw.writeLock(), f);
    }

    @Override
    public Lock readLock() {
        return rw.readLock();
    }

    @Override
    public Lock writeLock() {
        return rw.writeLock();
    }

}

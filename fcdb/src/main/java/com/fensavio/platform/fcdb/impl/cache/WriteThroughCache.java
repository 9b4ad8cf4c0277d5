package com.fensavio.platform.fcdb.impl.cache;

import com.fensavio.platform.fcutil.persistence.impl.disk.ExceptionalFunction;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A value kept in memory and written through to the database. It is read from the database on
 * first use and after a rollback.
 */
public class WriteThroughCache<T> implements CacheAwareConnection.Cache {

    /** Writes a value on a connection. */
    @FunctionalInterface
    public interface Saver<T> {
        void save(Connection c, T value) throws SQLException;
    }

    private final ExceptionalFunction<Connection, T> loader;
    private final Saver<T> saver;
    private T value;
    private boolean loaded = false;
    private boolean refreshRequired = true;

    public WriteThroughCache(ExceptionalFunction<Connection, T> loader, Saver<T> saver) {
        this.loader = loader;
        this.saver = saver;
    }

    public synchronized T load(Connection c) throws SQLException {
        if (!loaded) {
            value = loader.apply(c);
            loaded = true;
        }
        return value;
    }

    public synchronized void save(Connection c, T v) throws SQLException {
        saver.save(c, v);
        value = v;
        loaded = true;
    }

    public synchronized boolean refreshRequired() {
        return refreshRequired;
    }

    public synchronized void clearRefreshRequired() {
        refreshRequired = false;
    }

    @Override
    public synchronized void rolledBack() {
        loaded = false;
        refreshRequired = true;
    }
}

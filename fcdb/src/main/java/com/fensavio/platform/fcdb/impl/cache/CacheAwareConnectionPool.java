/*
 * Wraps each connection the inherited pool hands out in a CacheAwareConnection proxy, so a
 * rollback on it first tells the given caches to reload.
 */
package com.fensavio.platform.fcdb.impl.cache;

import com.fensavio.platform.fcutil.persistence.impl.disk.ConnectionPool;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A ConnectionPool whose connections tell the caches when a transaction rolls back.
 */
public class CacheAwareConnectionPool extends ConnectionPool {

    private final CacheAwareConnection.Cache[] caches;

    public CacheAwareConnectionPool(File dir, CacheAwareConnection.Cache[] caches) throws SQLException {
        super(dir);
        this.caches = caches;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A new proxy is made on every call, and all of them share this one caches array.
        return CacheAwareConnection.wrap(super.getConnection(), caches);
    }
}

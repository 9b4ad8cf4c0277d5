package com.fensavio.platform.fcdb.impl.cache;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * A Connection that tells its caches when its transaction rolls back, so that they reload what
 * they kept.
 */
public class CacheAwareConnection implements InvocationHandler {

    /** A value kept beside the database. */
    public interface Cache {
        /** What was kept may differ from the database now. */
        void rolledBack();
    }

    private final Connection conn;
    private final Cache[] caches;

    private CacheAwareConnection(Connection conn, Cache[] caches) {
        this.conn = conn;
        this.caches = caches;
    }

    static Connection wrap(Connection conn, Cache[] caches) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new CacheAwareConnection(conn, caches));
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        if (m.getName().equals("rollback"))
            for (Cache c : caches)
                c.rolledBack();
        try {
            return m.invoke(conn, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

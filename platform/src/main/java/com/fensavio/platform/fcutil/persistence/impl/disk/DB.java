package com.fensavio.platform.fcutil.persistence.impl.disk;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs SQL on the connections of a pool.
 */
public class DB {

    private final ConnectionPool pool;

    public DB(ConnectionPool pool) {
        this.pool = pool;
    }

    public Connection createConn() throws SQLException {
        return pool.getConnection();
    }

    public void closeQuietly(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception ignored) {
        }
    }

    public <T> T withConn(ExceptionalFunction<Connection, T> f) throws SQLException {
        try (Connection c = createConn()) {
            return f.apply(c);
        }
    }

    /** Runs f in one transaction: commits what it did, or rolls it back and rethrows. */
    public <T> T transactionally(ExceptionalFunction<Connection, T> f) throws SQLException {
        return withConn(c -> {
            c.setAutoCommit(false);
            try {
                T result = f.apply(c);
                c.commit();
                return result;
            } catch (Throwable t) {
                c.rollback();
                throw t;
            }
        });
    }

    public int execUpdate(String sql) throws SQLException {
        return withConn(c -> execUpdate(c, sql));
    }

    public int execUpdate(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /** rowMapper's result for each row. */
    public <T> List<T> execQuery(Connection c, String sql, ExceptionalFunction<ResultSet, T> rowMapper)
            throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            List<T> results = new ArrayList<>();
            while (rs.next())
                results.add(rowMapper.apply(rs));
            return results;
        }
    }

    /** The one element of xs. */
    public <T> T unique(List<T> xs) {
        if (xs.size() != 1)
            throw new IllegalStateException("expected one element but found: " + xs.size());
        return xs.get(0);
    }
}

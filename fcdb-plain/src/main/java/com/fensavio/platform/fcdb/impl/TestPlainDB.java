/*
 * Times SQL statements against a local database in a "test_db" directory, comparing plain
 * execution, freshly prepared statements and cached prepared statements. Static initializers open
 * a DB over a ConnectionPool and then one shared Connection. main runs test and then closes that
 * connection. time makes one untimed call and then times 20 more, and execute picks the path from
 * three flags. Cached statements live in a static map keyed by the SQL text, so each repeated text
 * reuses the same PreparedStatement on the shared connection.
 */
package com.fensavio.platform.fcdb.impl;

import com.fensavio.platform.fcutil.persistence.impl.disk.ConnectionPool;
import com.fensavio.platform.fcutil.persistence.impl.disk.DB;
import com.fensavio.platform.fcutil.persistence.impl.disk.ExceptionalFunction;
import com.fensavio.platform.fcutil.util.Time2;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestPlainDB {
    private static DB db;
    static {
        try {
            db = new DB(new ConnectionPool(new File("test_db")));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * This static block is written after the db block and Java runs them in text order, so db is
     * already set when createConn is called.
     */
    private static Connection c;

    static {
        try {
            c = db.createConn();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    public static void main(String[] args) throws Exception {
        try {
            test();
        } finally {
            // Runs even when test throws, so the connection is closed on every exit path.
            c.close();
        }
    }

    private static void test() throws SQLException {
        boolean preparedStatement = true;
        boolean cache = true;

        // With both flags true, the delete and the select both take the cached prepared statement
        // path.
        time("delete", false, preparedStatement, cache,
                "DELETE FROM t1");

        time("select", true, preparedStatement, cache,
                "SELECT * FROM t1 WHERE id=1");
    }

    /**
     * The first call is outside the timed block. With caching on, that call prepares the statement
     * and stores it, so the 20 timed runs only reuse it.
     */
    static void time(String desc, boolean select, boolean prepare, boolean cache, String sql) throws SQLException {
        // initiate
        execute(select, prepare, cache, sql);

        Time2.printMillisecondsToRun(desc, ()-> {
            try {
                for (int i = 0; i < 20; i++) {
                    execute(select, prepare, cache, sql);
                }
                return 0;
            } catch (Throwable t) {
                // The lambda cannot throw the checked SQLException, so sneakyThrow rethrows it
                // unchanged instead of wrapping it.
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * select chooses between a query and an update, and prepare chooses between PreparedStatement
     * and the DB methods. cache matters only when prepare is true. Results are thrown away and 0
     * is always returned.
     */
    private static Integer execute(boolean select, boolean preparedStatement, boolean cache, String sql) throws SQLException {
        if (select) {
            if (preparedStatement) {
                if (cache) {
                    executePreparedQuery(cachedPreparedStatement(sql), basicReader());
                } else {
                    execPreparedQuery(c, sql, basicReader());
                }
            } else {
                db.execQuery(c, sql, basicReader());
            }
        } else {
            if (preparedStatement) {
                if (cache) {
                    executePreparedUpdate(cachedPreparedStatement(sql));
                } else {
                    execPreparedUpdate(c, sql);
                }
            } else {
                db.execUpdate(c, sql);
            }
        }
        return 0;
    }

    private static ExceptionalFunction<ResultSet, Object> basicReader() {
        return rs -> {
            // Reads only the first column of each row.
            return rs.getObject(1);
        };
    }


    private static <T> List<T> execPreparedQuery(
            Connection c, String sql, ExceptionalFunction<ResultSet, T> rsMapper
    ) throws SQLException {
        // try-with-resources closes this statement after each call, unlike the cached ones.
        try (PreparedStatement st = c.prepareStatement(sql)) {
            return executePreparedQuery(st, rsMapper);
        }
    }

    private static int execPreparedUpdate(Connection c, String sql) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            return executePreparedUpdate(st);
        }
    }

    private static <T> List<T> executePreparedQuery(
            PreparedStatement st, ExceptionalFunction<ResultSet, T> rsMapper
    ) throws SQLException {
        // Applies the mapper to each row in order, and gives an empty list when there are no rows.
        ResultSet rs = st.executeQuery();
        List<T> results = new LinkedList<>();
        while (rs.next()) {
            results.add(rsMapper.apply(rs));
        }
        return results;
    }

    private static int executePreparedUpdate(PreparedStatement st) throws SQLException {
        return st.executeUpdate();
    }

    /**
     * HashMap has no synchronisation, so the cache must be used from a single thread.
     */
    private static Map<String, PreparedStatement> statements = new HashMap<>();

    private static PreparedStatement cachedPreparedStatement(String sql) throws SQLException {
        // The mapping function cannot throw checked exceptions, so a SQLException is wrapped in
        // RuntimeException, and nothing is stored for that key.
        return statements.computeIfAbsent(sql, s -> {
            try {
                return c.prepareStatement(sql);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates. The
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

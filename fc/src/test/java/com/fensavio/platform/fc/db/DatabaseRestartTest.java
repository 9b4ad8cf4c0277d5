/*
 * Uses the work directory and child-JVM runner of FCFSRestartTest to run main twice in separate
 * processes. The first run writes 7 into an app database and 8 into an app swirld database, and
 * the second reads both back. The test passes on printed output, so main's println text must match
 * the contains checks.
 */
package com.fensavio.platform.fc.db;

import com.fensavio.platform.fc.registry.FCRegistry;
import com.fensavio.platform.fcfs.FCFSRestartTest;

import java.nio.file.Path;
import java.sql.ResultSet;

import junit.framework.TestCase;

/** A family reopened in a new JVM sees every database it had. */
public class DatabaseRestartTest extends TestCase {

    public void testDatabasesSurviveRestart() throws Exception {
        Path work = FCFSRestartTest.workDir();
        assertTrue(FCFSRestartTest.run(work, DatabaseRestartTest.class, "write").contains("written"));
        assertTrue(FCFSRestartTest.run(work, DatabaseRestartTest.class, "read").contains("read: 7 8"));
    }

    public static void main(String[] args) throws Exception {
        // Both runs use the same registry arguments, so the read run opens the databases the write
        // run filled.
        DatabaseFC app = FCRegistry.getAppDB(0, "x");
        DatabaseFC swirld = FCRegistry.getAppSwirldDB(0, "x", "s");
        if (args[0].equals("write")) {
            app.executeUpdate("CREATE TABLE t(a INTEGER)");
            app.executeUpdate("INSERT INTO t VALUES(7)");
            swirld.executeUpdate("CREATE TABLE t(a INTEGER)");
            swirld.executeUpdate("INSERT INTO t VALUES(8)");
            System.out.println("written");
        } else {
            System.out.println("read: " + first(app) + " " + first(swirld));
        }
    }

    private static int first(DatabaseFC db) throws Exception {
        try (ResultSet rs = db.executeQuery("SELECT a FROM t")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}

/*
 * Runs create, insert and a one-row query on a DatabaseNonFC, then calls delete twice so that a
 * second delete on a shut-down database must not throw.
 */
package com.fensavio.platform.fc.db;

import java.sql.ResultSet;

import junit.framework.TestCase;

public class DatabaseNonFCTest extends TestCase {

    public void testUpdateQueryDelete() throws Exception {
        DatabaseNonFC db = DatabaseNonFC.newInstance();
        db.executeUpdate("CREATE TABLE t(a INTEGER)");
        db.executeUpdate("INSERT INTO t VALUES(3)");
        try (ResultSet rs = db.executeQuery("SELECT a FROM t")) {
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(rs.next());
        }
        db.delete();
        db.delete(); // shut down already: nothing more to do
    }
}

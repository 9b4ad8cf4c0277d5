/*
 * Checks that a DatabaseFC copy is isolated from its source. Each test starts from table t with
 * rows (1,'a') and (2,'b'), copied after the inserts, and compares both sides through rows.
 * Further cases cover key updates, expression FROM and VALUES tables, a deleted database, failing
 * statements that must change nothing, and a rolled-back CREATE TABLE.
 */
package com.fensavio.platform.fc.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import junit.framework.TestCase;

/** A database and its copy: changes in one are never seen in the other. */
public class DatabaseFCJobsTest extends TestCase {

    private DatabaseFC db;
    private DatabaseFC copy;

    @Override
    protected void setUp() throws Exception {
        db = DatabaseFC.newNeutralDB();
        db.executeUpdate("CREATE TABLE t(id INTEGER PRIMARY KEY, v VARCHAR(10))");
        db.executeUpdate("INSERT INTO t VALUES(1, 'a')");
        db.executeUpdate("INSERT INTO t VALUES(2, 'b')");
        copy = db.copy();
    }

    @Override
    protected void tearDown() {
        copy.delete();
        db.delete();
    }

    /**
     * Renders t ordered by id as id then value, separated by spaces. For rows (1,'a') and (2,'b')
     * this gives "1a 2b", and an empty table gives "" after trim.
     */
    static String rows(DatabaseFC db) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (ResultSet rs = db.executeQuery("SELECT id, v FROM t ORDER BY id")) {
            while (rs.next())
                result.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
        }
        return result.toString().trim();
    }

    public void testUpdateAndDeleteInACopy() throws Exception {
        copy.executeUpdate("UPDATE t SET v = 'c' WHERE id = 1");
        copy.executeUpdate("DELETE FROM t WHERE id = 2");
        db.executeUpdate("UPDATE t SET v = 'd' WHERE id = 2");
        // The copy's update and delete do not reach db, which shows only its own change to row 2.
        // The copy keeps only 1c.
        assertEquals("1a 2d", rows(db));
        assertEquals("1c", rows(copy));
    }

    public void testDropTableInACopy() throws Exception {
        copy.executeUpdate("DROP TABLE t");
        assertEquals("1a 2b", rows(db));
        // Reading the dropped table from the copy must fail. Then a table of the same name with an
        // extra column can be made there while db still sees its rows.
        try {
            rows(copy);
            fail();
        } catch (RuntimeException | SQLException expected) {
        }
        copy.executeUpdate("CREATE TABLE t(id INTEGER PRIMARY KEY, v VARCHAR(10), w INTEGER)");
        copy.executeUpdate("INSERT INTO t VALUES(1, 'x', 3)");
        assertEquals("1x", rows(copy));
        assertEquals("1a 2b", rows(db));
    }

    /** A key that changes (as in TestRename), then a row with the old key again. */
    public void testKeyUpdate() throws Exception {
        db.executeUpdate("UPDATE t SET id = id + 10 WHERE id = 1");
        db.executeUpdate("INSERT INTO t VALUES(1, 'e')");
        // Old row 1 became 11 and a new row 1 was added, giving 1e 2b 11a. The copy still sees the
        // original rows.
        assertEquals("1e 2b 11a", rows(db));
        assertEquals("1a 2b", rows(copy));
    }

    /** The FROM of an expression and a VALUES table name no table. */
    public void testFromInExpressionAndValuesTable() throws Exception {
        try (ResultSet rs = db.executeQuery(
                "SELECT TRIM(LEADING 'a' FROM v), x.b FROM t, (VALUES (2, 5)) AS x(a, b) WHERE t.id = x.a")) {
            assertTrue(rs.next());
            assertEquals("b", rs.getString(1));
            assertEquals(5, rs.getInt(2));
        }
    }

    public void testQueryOnDeletedDatabaseFails() {
        DatabaseFC gone = db.copy();
        gone.delete();
        try {
            gone.executeQuery("SELECT id FROM t");
            fail();
        } catch (RuntimeException | SQLException expected) {
        }
    }

    /** A failing statement reaches the caller and leaves the database as it was. */
    public void testFailedStatementsChangeNothing() throws Exception {
        // A duplicate key insert, an update onto an existing key, a missing table and a syntax
        // error must each throw and leave 1a 2b.
        for (String bad : new String[] {"INSERT INTO t VALUES(1, 'z')", "UPDATE t SET id = 2 WHERE id = 1",
                "INSERT INTO nosuch VALUES(1)", "SELEC nonsense"}) {
            try {
                db.executeUpdate(bad);
                fail(bad);
            } catch (RuntimeException | SQLException expected) {
            }
            assertEquals(bad, "1a 2b", rows(db));
        }
    }

    /** A CREATE TABLE that Derby rolls back leaves no name behind: the same table can be made after. */
    public void testRolledBackCreateLeavesNoName() throws Exception {
        try {
            db.executeUpdate("CREATE TABLE u(id INTEGER, id INTEGER)");
            fail();
        } catch (RuntimeException | SQLException expected) {
        }
        db.executeUpdate("CREATE TABLE u(id INTEGER)");
        db.executeUpdate("INSERT INTO u VALUES(5)");
        try (ResultSet rs = db.executeQuery("SELECT id FROM u")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
        assertEquals("1a 2b", rows(copy));
    }
}

/*
 * Checks that a database reference written to an in-memory byte stream can be read back as a
 * second handle that sees the first database's rows. A one-row table is built, copyRefTo
 * serializes the reference, copyFromRef restores it, and the copy is queried.
 */
package com.fensavio.platform.fc.db.test;

import com.fensavio.platform.fc.db.DatabaseFC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.ResultSet;

import junit.framework.TestCase;

public class DBCopyTest extends TestCase {

    public DBCopyTest(final String name) {
        super(name);
    }

    public void testCopyRef() throws Exception {
        final DatabaseFC db1 = DatabaseFC.newDB(0);
        DatabaseFC db2 = null;

        try {
            db1.executeUpdate("create table t1(id integer primary key)");
            db1.executeUpdate("insert into t1(id) values(1)");

            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bout);
            db1.copyRefTo(out);
            // Closing flushes the stream so that toByteArray below holds every written byte.
            out.close();

            final ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            final DataInputStream in = new DataInputStream(bin);
            db2 = DatabaseFC.copyFromRef(in);
            try (ResultSet rs = db2.executeQuery("select * from t1")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            // db2 stays null if copyFromRef throws, so it is deleted only when created.
            if (db2 != null) db2.delete();
            db1.delete();
        }
    }
}

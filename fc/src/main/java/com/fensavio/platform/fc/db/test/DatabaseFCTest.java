/*
 * JUnit tests for the database fast-copyable: each test creates neutral databases and drives them
 * with SQL through executeUpdate and executeQuery. The first two tests delete every database they
 * create in a finally block, so a failed assertion leaves none behind. Between them they check
 * three things: a copy keeps the original's rows, copyTo writes a quoted SQL script that copyFrom
 * replays into a matching database, and two databases can each create a table of the same name.
 */
package com.fensavio.platform.fc.db.test;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fc.db.impl.DatabaseFCFamily;
import com.fensavio.platform.fc.db.impl.FastCopyableHash;
import com.fensavio.platform.fcutil3.TestUtil;
import com.fensavio.platform.reflect.ReflectUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;

import junit.framework.TestCase;

public class DatabaseFCTest extends TestCase {
	public DatabaseFCTest(String name) {
		super(name);
	}

	/** It is an error to try to insert a row with the same primary key as an
	 * existing row*/
	public void testDuplicateInsertFails() throws Exception {
		DatabaseFC db = DatabaseFCFamily.newNeutralDB();

		DatabaseFC db2 = null;

		try {
			db.executeUpdate("CREATE TABLE t1(id INTEGER PRIMARY KEY)");
			db.executeUpdate("INSERT INTO t1 VALUES(1)");

			// The copy must carry row 1, so a second insert with id 1 breaks the primary key;
			// reaching fail() would mean the copy lost that row.
			db2 = db.copy();
			try {
				db2.executeUpdate("INSERT INTO t1 VALUES(1)");
				fail();
			} catch (Exception sqlException) {
				// Expected.
			}
		} finally {
			if (db2 != null) {
				try { db2.delete(); } catch (Exception ignored) { }
			}
			try { db.delete(); } catch (Exception ignored) { }
		}
	}

	public void testExport() throws Exception {
		DatabaseFC db = DatabaseFCFamily.newNeutralDB();

		DatabaseFC copy = null;

		try {
			db.executeUpdate("CREATE TABLE T1(id INTEGER PRIMARY KEY, val VARCHAR(20))");
			db.executeUpdate("INSERT INTO T1 VALUES(1, 'val1')");
			db.executeUpdate("INSERT INTO T1 VALUES(2, 'val2')");

			ByteArrayOutputStream b = new ByteArrayOutputStream();
			FCDataOutputStream out = (FCDataOutputStream) ReflectUtil.newInstance(FCDataOutputStream.class,
				new Class[]{
					OutputStream.class,
				}, new Object[] {
					new BufferedOutputStream(b),
				});
			db.copyTo(out);
			out.close();

			// The export is SQL text, one quoted statement per line, with NIL as the last line.
			// The table is rewritten with upper-case names and the key as a separate PRIMARY KEY
			// clause.
			assertEquals(
"\"CREATE TABLE T1(ID INTEGER,VAL VARCHAR ( 20 ),PRIMARY KEY (ID))\"\n" +
"\"INSERT INTO T1 VALUES(1,'val1')\"\n" +
"\"INSERT INTO T1 VALUES(2,'val2')\"\n" +
"NIL\n", b.toString("UTF-8"));

			copy = DatabaseFCFamily.newNeutralDB();
			// Replaying the exported bytes into a fresh database must bring back both rows, in key
			// order, with their values.
			FCDataInputStream in = (FCDataInputStream) ReflectUtil.newInstance(FCDataInputStream.class,
				new Class[]{
					InputStream.class,
				}, new Object[]{
					new BufferedInputStream(new ByteArrayInputStream(b.toByteArray())),
				});
			copy.copyFrom(in);

			try (ResultSet rs = copy.executeQuery("SELECT ID, VAL FROM T1")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				assertEquals("val1", rs.getString(2));
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertEquals("val2", rs.getString(2));
				assertFalse(rs.next());
			}

			// Each hash streams a database's copyTo output through SHA-256, so equal digests mean
			// the copy exports exactly the same bytes as the original.
			TestUtil.assertEquals(FastCopyableHash.compute(db),
				FastCopyableHash.compute(copy));
		} finally {
			if (copy != null) {
				try { copy.delete(); } catch (Exception ignored) { }
			}
			try { db.delete(); } catch (Exception ignored) { }
		}
	}

	/** Database operations should not be visible to other namespaces */
	public void testNamespace() throws Exception {
		DatabaseFC[] dbs = new DatabaseFC[2];

		for (int i = 0; i < dbs.length; i++) {
			dbs[i] = DatabaseFCFamily.newNeutralDB();
			// Each database creates T1 on its own; if the two shared a namespace, the second
			// CREATE TABLE of the same name would fail.
			dbs[i].executeUpdate("CREATE TABLE T1(ID INTEGER PRIMARY KEY)");
		}

		for (int i = 0; i < dbs.length; i++) {
			dbs[i].delete();
		}
	}
}

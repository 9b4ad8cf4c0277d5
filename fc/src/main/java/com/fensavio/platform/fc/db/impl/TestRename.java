/*
 * Runs a short script on a neutral database with a Lisp trace set first. Row 1 is renumbered to 2
 * and then deleted, so the select finds no row and nothing is printed.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fcdb.impl.Lisp;
import com.fensavio.platform.fcutil.util.U;

import java.sql.ResultSet;

public class TestRename {
	public static void main(String[] args) throws Exception {
		trace();

		DatabaseFC fc = DatabaseFCFamily.newNeutralDB();

		fc.executeUpdate("create table t1(a integer primary key)");
		fc.executeUpdate("insert into t1(a) values(1)");

		fc.executeUpdate("update t1 set a=a+1 where a=1");
		fc.executeUpdate("delete from t1 where a=2");

		// Print the first row that is left, if any.
		try (ResultSet rs = fc.executeQuery("select a from t1")) {
			if (rs.next()) {
				int a = rs.getInt("a");
				U.p(a);
			}
		}

		fc.executeUpdate("drop table t1");
	}

	static void trace() {
		// Asks the Lisp evaluator to trace fcdb:api-phys-transform, so calls to it are logged
		// while the statements run.
		Lisp.eval("(trace fcdb:api-phys-transform )");
	}
}

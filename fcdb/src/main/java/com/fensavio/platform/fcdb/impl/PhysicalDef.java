/*
 * A one-argument function that Lisp code can call to look up the physical name and columns of one
 * logical table, for the version and connection fixed when it was built. Its result has the same
 * shape as one entry built by NameTableInit: ((logical physical) ((col-log col-phy) ...)).
 */
package com.fensavio.platform.fcdb.impl;

import com.fensavio.platform.fcdb.FCDB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

public class PhysicalDef extends Function {
    private FCDB fcdb;
    private Connection conn;
    private int version;

    public PhysicalDef(FCDB fcdb, Connection conn, int version) {
        this.fcdb = fcdb;
        this.conn = conn;
        this.version = version;
    }

    @Override
    public LispObject execute(LispObject logicalTable ) {
        // try-with-resources closes the ResultSet and then the Statement, including when reading
        // the rows throws.
        try (
            Statement st = conn.createStatement();
            // single quotes are doubled so the table name stays inside the SQL literal
            ResultSet rs = fcdb._executeQuery1(st, version, "SELECT tabs_.logical as tab_log, " +
                    "       tabs_.physical as tab_phy, " +
                    "       cols_.logical as col_log, " +
                    "       cols_.physical as col_phy " +
                    "FROM   tabs_, cols_ " +
                    "WHERE tabs_.logical = cols_.tab " +
                    "  AND tabs_.logical = '" + String.valueOf(logicalTable).replace("'", "''") + "'")
        ) {
            LispObject alist = org.armedbear.lisp.Lisp.NIL;
            LispObject physicalTableName = org.armedbear.lisp.Lisp.NIL;
            LispObject logicalTableName = org.armedbear.lisp.Lisp.NIL;

            // Every row repeats the table names, so the values from the last row are kept. If
            // there are no rows, both names stay NIL and the column list is NIL.
            while (rs.next()) {
                logicalTableName = new SimpleString(rs.getString("tab_log"));
                physicalTableName = new SimpleString(rs.getString("tab_phy"));
                alist = alist.push( org.armedbear.lisp.Lisp.list( new SimpleString(rs.getString("col_log")), new SimpleString(rs.getString("col_phy"))));
            }
            // Columns were prepended, so reversing the list gives them back in the order of the
            // query rows.
            alist = alist.nreverse();

            return org.armedbear.lisp.Lisp.list(org.armedbear.lisp.Lisp.list(logicalTableName, physicalTableName), alist  );
        } catch (SQLException e) {
            // execute cannot declare the checked SQLException, so it is wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Builds the initial Lisp name table. For each leaf version from API-LEAVES, it runs a join of
 * tabs_ and cols_ through FCDB.executeQuery at that version and groups the column name pairs under
 * each logical table. The full list of (version tables) entries then goes to NM-INIT.
 */
package com.fensavio.platform.fcdb;

import com.fensavio.platform.fcdb.impl.Lisp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.armedbear.lisp.Cons;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

import static org.armedbear.lisp.Lisp.NIL;

class NameTableInit {
    /**
     * Each row pairs one column with its table, so a table with no rows in cols_ is left out.
     */
    private static final String query =
            "SELECT tabs_.logical as tab_log,"+
            "        tabs_.physical as tab_phy,"+
            "        cols_.logical as col_log,"+
            "        cols_.physical as col_phy"+
            " FROM   tabs_, cols_"+
            " WHERE tabs_.logical = cols_.tab"
    ;

    public static void execute(final FCDB fcdb) throws SQLException {
        Lisp.fcdbSym("NM-INIT").execute(loadNameTables(leaves(), fcdb));
    }

    static LispObject leaves() {
        return Lisp.fcdbSym("API-LEAVES").execute();
    }

    // #'(lambda (leaves fcdb) leaves.map(v=>query(v, fcdb))
    static LispObject loadNameTables(LispObject leafVersions, final FCDB fcdb) throws SQLException {
        LispObject data = NIL;
        for(; !leafVersions.equals(NIL); leafVersions = leafVersions.cdr()) {
            final LispObject v = leafVersions.car();
            data = data.push(new Cons(v, new Cons(query((Integer)v.javaInstance(), fcdb), NIL)));
        }
        return data;
    }

    // collects the logical/physical table and column names visible in version v
    static LispObject query(final int v, final FCDB fcdb) throws SQLException {
        // results maps each logical table to its (column-logical column-physical) pairs, while
        // tabPhy keeps the table's physical name.
        final Map<String, LispObject> results = new HashMap<>();
        final Map<String, String> tabPhy = new HashMap<>();
        try (final ResultSet rs = fcdb.executeQuery(v, query)) {
            while (rs.next()) {
                resultAdd(results,
                        tabPhy,
                        rs.getString("tab_log"),
                        rs.getString("tab_phy"),
                        rs.getString("col_log"),
                        rs.getString("col_phy"));
            }
        }
        // push built each column list backwards, and reversing restores row order. Table order
        // follows HashMap iteration and is not fixed.
        reverseVals(results);
        return collectResults(results, tabPhy);
    }

    /**
     * The first row seen for a table fixes its physical name; later rows only add columns.
     */
    static void resultAdd(final Map<String, LispObject> m, final Map<String, String> tab, final String tabLog, final String tabPhy, final String colLog, final String colPhy) {
        if (!m.containsKey(tabLog)) {
            m.put(tabLog, NIL);
            tab.put(tabLog, tabPhy);
        }
        m.put(tabLog, m.get(tabLog).push(new Cons(new SimpleString(colLog),
                                                  new Cons(new SimpleString(colPhy),
                                                           NIL))));
    }

    static void reverseVals(final Map<String, LispObject> m) {
        for (final String s : m.keySet()) {
            m.put(s, m.get(s).nreverse());
        }
    }

    // builds a list of ((tab-log tab-phy) columns) entries
    static LispObject collectResults(final Map<String, LispObject> m, final Map<String, String> tabPhy) {
        LispObject result = NIL;
        for (final Map.Entry<String, String> e : tabPhy.entrySet()) {
            result = result.push(new Cons(new Cons(new SimpleString(e.getKey()),
                                                   new Cons(new SimpleString(e.getValue()),
                                                            NIL)),
                                          new Cons(m.get(e.getKey()), NIL)));
        }
        return result;
    }
}

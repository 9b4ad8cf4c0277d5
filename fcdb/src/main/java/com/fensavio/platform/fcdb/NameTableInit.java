/*
 * Builds, for each version number the Lisp side reports, a table of logical-to-physical table and
 * column names, and passes the whole set to the Lisp function NM-INIT. execute asks API-LEAVES for
 * the version list, and loadNameTables runs one query per version. query reads the rows into two
 * maps keyed by logical table name and then turns them into the nested Lisp list described below.
 */
package com.fensavio.platform.fcdb;

import com.fensavio.platform.fcdb.impl.Lisp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

class NameTableInit {

    public static void execute(FCDB fcdb) throws SQLException {
        Lisp.fcdbSym("NM-INIT").execute(loadNameTables(leaves(), fcdb));
    }

    static LispObject leaves() {
        return Lisp.fcdbSym("API-LEAVES").execute();
    }

    static LispObject loadNameTables(LispObject leaves, FCDB fcdb) throws SQLException {
        LispObject result = org.armedbear.lisp.Lisp.NIL;
        // push prepends, so the (version table-list) pairs come out in the reverse of the order of
        // leaves.
        while (!leaves.equals(org.armedbear.lisp.Lisp.NIL)) {
            LispObject leaf = leaves.car();
            // Each leaf must wrap a Java Integer, because it is cast and passed to query as the
            // version.
            result = result.push(org.armedbear.lisp.Lisp.list(leaf,query((Integer) leaf.javaInstance(),fcdb)));
            leaves=leaves.cdr();
        }
        return result;
    }

    /*
    Result will have this structure, one entry per table:

       (((tab-log1 tab-phy1)
         ((col-log1 col-phy1)
          (col-log2 col-phy2)
          ...))
        ((tab-log2 tab-phy2)
         ((col-log1 col-phy1)
          ...))
        ...)
     */

    static final private String query = "SELECT tabs_.logical as tab_log," +
            "        tabs_.physical as tab_phy," +
            "        cols_.logical as col_log," +
            "        cols_.physical as col_phy" +
            " FROM   tabs_, cols_" +
            " WHERE tabs_.logical = cols_.tab";


    static LispObject query(int version, FCDB fcdb) throws SQLException {

        Map<String, LispObject> m = new HashMap<>();
        Map<String, String> tab = new HashMap<>();

        try (ResultSet rs = fcdb.executeQuery(version, query)) {
            while (rs.next()) {
                resultAdd(m, tab, rs.getString("tab_log"), rs.getString("tab_phy"), rs.getString("col_log"), rs.getString("col_phy"));
            }
        }
        // resultAdd prepends each column pair, so reversing every list restores the order in which
        // the query returned the rows.
        reverseVals(m);
        return collectResults(m, tab);
    }

    static void  resultAdd(Map<String, LispObject> m, Map<String, String> tab, String  tabLog , String tabPhy,  String colLog ,String colPhy) {
        // The first row seen for a logical table fixes its physical name, and later rows only add
        // columns. For example, rows (T,t1,a,c1) and (T,t1,b,c2) leave m[T] as ((b c2) (a c1)),
        // which reverseVals turns into ((a c1) (b c2)).
        if (!m.containsKey(tabLog)) {
            m.put(tabLog, org.armedbear.lisp.Lisp.NIL);
            tab.put(tabLog, tabPhy);
        }
        m.put(tabLog, m.get(tabLog)
                .push(org.armedbear.lisp.Lisp.list(new SimpleString(colLog), new SimpleString(colPhy))));
    }

    static void reverseVals(Map<String, LispObject> m){
        for (String s : m.keySet()) {
            m.put(s,m.get(s).nreverse());
        }
    }

    static LispObject collectResults(Map<String, LispObject> m, Map<String, String> tab){
        LispObject result = org.armedbear.lisp.Lisp.NIL;
        // Tables come out in HashMap iteration order, which does not follow the order of the query
        // rows.
        for (Map.Entry<String, String> entry : tab.entrySet()) {
            result = result.push(org.armedbear.lisp.Lisp.list(
                    org.armedbear.lisp.Lisp.list(new SimpleString(entry.getKey()), new SimpleString(entry.getValue())),
                    m.get(entry.getKey()))
        );
    }
        return result;
    }

}

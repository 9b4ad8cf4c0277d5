/*
 * Exposes functions from the fcdb Lisp package as static Java methods. Each method converts its
 * Java arguments to Lisp objects (SimpleString, LispInteger, or lists built by LispUtil), calls
 * the matching symbol, and converts the result back. Most calls are timed: TimeAccumulator adds
 * the time to a total under a named key, and Time or Time2 prints the time of each run. Loading
 * the class sets fcdb::*return-via-db* to nil, so that value is in place before any method here is
 * first called.
 */
package com.fensavio.platform.fcdb.impl;

import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil.util.Time;
import com.fensavio.platform.fcutil.util.Time2;
import com.fensavio.platform.fcutil3.TimeAccumulator;

import java.util.List;
import java.util.stream.Collectors;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;
import org.armedbear.lisp.Stream;

public class LispFCDB {

    static {
        // A static initializer runs once, when the class is initialized and before any static
        // method body runs.
        Lisp.eval("(setf fcdb::*return-via-db* nil)");
    }

    /**
     * Element types are not checked; elements are whatever lispToJavaList produces.
     */
    public static List<String> physTransform(String s, int version, Function physicalDefFn) {
        // physicalDefFn is passed through unchanged as a Lisp function object. PhysicalDef, which
        // maps a logical table name to its physical names for one version, is one Function with
        // the needed one-argument form.
        return TimeAccumulator.record(LispFCDB.class.getSimpleName() + ".physTransform", () -> {
            return LispUtil.lispToJavaList(Lisp.fcdbSym("API-PHYS-TRANSFORM").execute(
                    new SimpleString(s), LispInteger.getInstance(version), physicalDefFn
            ));
        });
    }

    public static List<String> versionedSQL(String s,int i) {
        return TimeAccumulator.record(LispFCDB.class.getSimpleName() + ".versionedSQL", () -> {
            return LispUtil.lispToJavaList(Lisp.fcdbSym("API-VERSIONED-SQL").execute(
                    new SimpleString(s), LispInteger.getInstance(i)
            ));
        });
    }

    public static List<Integer> cloneVersion(int i) {
        return TimeAccumulator.record(LispFCDB.class.getSimpleName() + ".cloneVersion", () -> {
            return LispUtil.lispToJavaList(Lisp.fcdbSym("API-CLONE-VERSION").execute(
                    LispInteger.getInstance(i)));
        });
    }


    public static List<String> deleteVersion(int i) {
        return TimeAccumulator.record(LispFCDB.class.getSimpleName() + ".deleteVersion", () -> {
            // The two wrappers nest, so this call's time is added to the accumulator total and
            // also printed for this run.
            return Time2.printMillisecondsToRun(LispFCDB.class.getSimpleName() + ".deleteVersion", () -> {
                return LispUtil.lispToJavaList(Lisp.fcdbSym("API-DELETE-VERSION").execute(
                        LispInteger.getInstance(i)));
            });
        });
    }


    public static void setCatalogue2(List<String> strings) {
         // This key has no class-name prefix, unlike the keys the other methods use. The block
         // returns null only because record expects a block that produces a value.
         TimeAccumulator.record("setCatalogue2", () -> {
                Lisp.fcdbSym("API-SET-CATALOGUE2").execute(
                        LispUtil.javaToLispList(strings, SimpleString::new));
            return null;
        });

    }

    public static List<List<Object>> export(int i) {
        // The outer Lisp list becomes a Java list, and each element is then converted again, so
        // each row becomes its own inner list.
        return LispUtil.lispToJavaList(Lisp.fcdbSym("API-EXPORT").execute(
                LispInteger.getInstance(i))).stream().map(x-> LispUtil.lispToJavaList((LispObject) x)).collect(Collectors.toList());
    }

    public static void import1(Stream stream, Function compute) {
        Lisp.fcdbSym("API-IMPORT").execute(stream,compute);
    }

    public static Integer recMinChild(Integer i){
        // The Integer argument is unboxed, so a null argument throws NullPointerException before
        // the Lisp call. The Lisp result must wrap an Integer, or the cast fails.
        return Time2.printMillisecondsToRun("recMinChild", ()-> (Integer) Lisp.fcdbSym("API-REC-MIN-CHILD").execute(LispInteger.getInstance(i.intValue())).javaInstance());
    }

    public static List<String> deleteCatalogueTablesExcept(List<String> strings){
        return TimeAccumulator.record(LispFCDB.class.getSimpleName()+".deleteCatalogueTablesExcept",()->{
            return  LispUtil.lispToJavaList(Lisp.fcdbSym("API-DELETE-CATALOGUE-TABLES-EXCEPT").execute(
                        LispUtil.javaToLispList(strings, SimpleString::new)));
        });
    }

    public static List<String> compressChains() {
        return Time2.printMillisecondsToRun("compressChains", () -> {
            return LispUtil.lispToJavaList(Lisp.fcdbSym("API-COMPRESS-CHAINS").execute());
        });
    }

    public static void squashVersions() {
         Time.printMillisecondsToRun("squashVersions", () -> Lisp.fcdbSym("API-SQUASH-VERSIONS").execute());
    }


    public static String errorTableDef() {
        // Reads the value of a special variable rather than calling a function, and that value
        // must wrap a Java String.
        return (String) Lisp.fcdbSym("*ERROR-TABLE-DEF*").symbolValue().javaInstance();
    }

    public static boolean catalogueDirty() {
        // Any return value other than NIL counts as true, as in Lisp, and the same holds for the
        // two dirty checks below.
        return !Lisp.fcdbSym("API-CATALOGUE-DIRTY-P").execute().equals(org.armedbear.lisp.Lisp.NIL);
    }

    public static boolean catalogueTablesDirty() {
        return !Lisp.fcdbSym("API-CATALOGUE-TABLES-DIRTY-P").execute().equals(org.armedbear.lisp.Lisp.NIL);
    }

    public static boolean catalogueVersionsDirty() {
        return !Lisp.fcdbSym("API-CATALOGUE-VERSIONS-DIRTY-P").execute().equals(org.armedbear.lisp.Lisp.NIL);
    }

    public static String getCatalogueTables()  {
        // The Lisp result must wrap a Java String, or the cast throws ClassCastException.
        return (String) Lisp.fcdbSym("API-GET-CATALOGUE-TABLES").execute().javaInstance();
    }

    public static String getCatalogueVersions()  {
        return (String) Lisp.fcdbSym("API-GET-CATALOGUE-VERSIONS").execute().javaInstance();
    }

    public static void markCatalogueClean()  {
        Lisp.fcdbSym("API-MARK-CATALOGUE-CLEAN").execute();
    }
}

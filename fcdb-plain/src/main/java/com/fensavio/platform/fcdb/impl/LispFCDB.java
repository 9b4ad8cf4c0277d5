/*
 * Exposes functions of the FCDB Lisp package as static Java methods. Each call looks up a Lisp
 * function with fcdbSym, turns Java arguments into Lisp strings, integers or lists, and turns the
 * Lisp result back with lispToJavaList or javaInstance. Most calls run inside
 * Time2.printMillisecondsToRun, labelled with the method name, which returns the lambda's result.
 * The static initializer sets fcdb::*return-via-db* to nil once, when the class loads, so it is
 * already set before any method here runs. The catalogue is reached in two ways: through the
 * API-SET/GET-CATALOGUE2 functions, and directly through the value of the *CAT* symbol.
 */
package com.fensavio.platform.fcdb.impl;

import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil.util.Time2;

import java.util.List;
import java.util.stream.Collectors;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Packages;
import org.armedbear.lisp.SimpleString;
import org.armedbear.lisp.Stream;
import org.armedbear.lisp.Symbol;

import static com.fensavio.platform.fcdb.impl.Lisp.fcdbSym;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.javaToLispList;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.lispToJavaList;

/**
 * A wrapper function to make calls to the underlying FCDB lisp database code.
 */

public class LispFCDB {

	static {
		Lisp.eval("(setf fcdb::*return-via-db* nil)");
	}


	// ;;; Logical DB functions

	public static List<String> physTransform(String sql, int version, Function physicalDefFn) {
		// Element types are not checked here; a non-string element only fails where
		// the caller reads it.
		return Time2.printMillisecondsToRun("physTransform", () -> lispToJavaList(fcdbSym("API-PHYS-TRANSFORM").execute(new SimpleString(sql), LispInteger.getInstance(version), physicalDefFn)));
	}

	/**
	 * The query goes in as a Lisp string and the version as a Lisp integer, and each element of
	 * the returned Lisp list is converted by lispToJavaList.
	 */
	public static List<String> versionedSQL(String query, int version) {
		return Time2.printMillisecondsToRun("versionedSQL", () -> lispToJavaList(fcdbSym("API-VERSIONED-SQL").execute(new SimpleString(query), LispInteger.getInstance(version))));
	}

	public static List<Integer> cloneVersion(int version) {
		return Time2.printMillisecondsToRun("cloneVersion", () -> lispToJavaList(fcdbSym("API-CLONE-VERSION").execute(LispInteger.getInstance(version))));
	}

	public static List<String> deleteVersion(int version) {
		return Time2.printMillisecondsToRun("deleteVersion", () -> lispToJavaList(fcdbSym("API-DELETE-VERSION").execute(LispInteger.getInstance(version))));
	}

	/**
	 * Each string becomes a SimpleString inside one Lisp list, and the Lisp result is ignored.
	 */
	public static void setCatalogue2(List<String> parts) {
		fcdbSym("API-SET-CATALOGUE2").execute(javaToLispList(parts, SimpleString::new));
	}

	public static List<String> getCatalogue2() {
		return lispToJavaList(fcdbSym("API-GET-CATALOGUE2").execute());
	}

	/**
	 * Reads the *CAT* symbol's value directly instead of calling an API function, and hands back
	 * the raw LispObject without converting it.
	 */
	public static LispObject getCatalogue1b() {
		return cat().getSymbolValue();
	}
	public static void setCatalogue1b(LispObject cat) {
		cat().setSymbolValue(cat);
	}

	/**
	 * Looks the symbol up in the FCDB package on every call instead of caching it.
	 */
	private static Symbol cat() {
		return (Symbol) Packages.findPackage("FCDB").findSymbol("*CAT*");
	}




	// Copy / move functions

	public static List<List<Object>> export(int version) {
		// The outer Lisp list is converted first, and then each element, itself a Lisp list, is
		// converted again, which gives one Java list per entry. This call is not timed.
		return lispToJavaList(fcdbSym("API-EXPORT").execute(LispInteger.getInstance(version)))
				.stream()
				.map(x -> LispUtil.lispToJavaList((LispObject) x))
				.collect(Collectors.toList());
	}

	/**
	 * The stream and the writer function go to API-IMPORT unchanged.
	 */
	public static void import1(Stream s, Function dbWriter) {
		fcdbSym("API-IMPORT").execute(s, dbWriter);
	}


	// Virtual tree methods

	public static Integer recMinChild(Integer version) {
		// A null version fails with NullPointerException when it is unboxed for getInstance, and
		// the result's javaInstance is cast to Integer.
		return Time2.printMillisecondsToRun("recMinChild", () -> (Integer)fcdbSym("API-REC-MIN-CHILD").execute(LispInteger.getInstance(version))
				.javaInstance());
	}

	public static List<String> deleteCatalogueTablesExcept(List<String> tables) {
		return Time2.printMillisecondsToRun("deleteCatalogueTablesExcept",
				() -> lispToJavaList(fcdbSym("API-DELETE-CATALOGUE-TABLES-EXCEPT").execute(javaToLispList(tables, SimpleString::new))));
	}

	public static List<String> compressChains() {
		return Time2.printMillisecondsToRun("compressChains", () -> lispToJavaList(fcdbSym("API-COMPRESS-CHAINS").execute()));
	}

	/**
	 * Reads the value of the *ERROR-TABLE-DEF* variable rather than calling a function, and casts
	 * its Java instance to String.
	 */
	public static String errorTableDef() {
		return (String) fcdbSym("*ERROR-TABLE-DEF*").symbolValue().javaInstance();
	}

}

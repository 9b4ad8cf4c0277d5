package com.fensavio.platform.fcdb.impl;

import com.fensavio.platform.fcutil.lisputil.LispModule;

import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

/**
 * The fcdb Lisp system, loaded once, after the bundles of the file store that it builds on.
 */
public class Lisp {

    private static final LispModule module;
    static {
        com.fensavio.platform.fcfs.impl.Lisp.waitUntilInitialized();
        module = LispModule.loadBundleQuietly("fcdb--system", "FCDB");
    }

    /** An exported symbol of package FCDB. */
    public static Symbol fcdbSym(String name) {
        return module.sym(name);
    }

    public static LispObject eval(String s) {
        return LispModule.eval(s);
    }
}

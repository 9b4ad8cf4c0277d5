/*
 * Loads the fcfs Lisp bundles in the background when the class initializes and hands callers the
 * loaded module, blocking until it is ready. One thread loads alexandria and then
 * bordeaux-threads, then two threads load the remaining libraries in parallel. A second thread
 * waits for all of that and then loads the main fcfs bundle. The module is published and notifyAll
 * is called under the class lock, which module() also holds while it waits.
 */
package com.fensavio.platform.fcfs.impl;

import com.fensavio.platform.fcutil.lisputil.LispModule;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

public class Lisp {
    
    private static LispModule module;
    static {
        try {
            // Forces LispModule's class initialization before any loading thread uses it.
            Class.forName(LispModule.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        List<Thread> threads = Collections.synchronizedList(new LinkedList<>());
        Thread t1 = new Thread(() -> { // sequential portion of module loading
            lbq1("alexandria");
            lbq1("bordeaux-threads");
            List<Thread> threads2 = Collections.synchronizedList(new LinkedList<>());
            threads2.add(spawn("cl-fad", "trivial-gray-streams"));
            threads2.add(spawn("lparallel"));
            joinAll(threads2);      // these don't depend on each other so we'll parallelize the loading
        });
        t1.start();
        threads.add(t1);
        new Thread(()->{
            joinAll(threads);
            // Runs only after every library-loading thread has finished.
            LispModule m = lbq("fcfs--all-systems/fcfs--system", "FCFS");
            synchronized (Lisp.class) {
                module = m;
                Lisp.class.notifyAll();
            }
        }).start();
    }

    /** If the Lisp interpreter has not completed initialization, wait for it to do so. */
    public static void waitUntilInitialized() {
        module();
    }
    
    private static void joinAll(List<Thread> threads) {
        try {
            for (Thread t : threads) t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Thread spawn(String ...submodules) {
        Thread t = new Thread(() -> {
            for (String s : submodules)
                lbq1(s);
        });
        t.start();
        return t;
    }
    
    static LispModule lbq1(String submodule) {
        // E.g. cl-fad loads fcfs--all-systems/cl-fad--system into package COMMON-LISP.
        return lbq("fcfs--all-systems/" + submodule + "--system", "COMMON-LISP");
    }
    
    /** Load a Lisp module bundle */
    static LispModule lbq(String filename, String packageName) {
        return LispModule.loadBundleQuietly(filename, packageName);
    }
    
    public static Symbol fcfsSym(String name) {
        return module().sym(name);
    }

    public static LispObject eval(String s) {
        module();
        return LispModule.eval(s);
    }
    
    static synchronized LispModule module() {
        try {
            while (module == null) Lisp.class.wait();
            return module;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}

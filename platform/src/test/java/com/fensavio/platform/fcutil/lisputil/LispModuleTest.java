package com.fensavio.platform.fcutil.lisputil;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.armedbear.lisp.Packages;

import junit.framework.TestCase;

public class LispModuleTest extends TestCase {

    public void testEvalGivesValues() {
        assertEquals(3, LispModule.eval("(+ 1 2)").intValue());
        assertEquals("AB", LispModule.eval("(concatenate 'string \"A\" \"B\")").getStringValue());
    }

    /** A Lisp error reaches Java as a RuntimeException with the condition's report. */
    public void testLispErrorsReachJava() {
        assertLispError("(assert nil)", "SIMPLE-ERROR: The assertion NIL failed");
        assertLispError("(aref \"1234\" 10)", "TYPE-ERROR: The value 10");
        assertLispError("(error \"my ~a\" \"report\")", "my report");
    }

    /** Also when the condition's report fails itself; the debugger would wait for input instead. */
    public void testEndOfFileReachesJava() throws Exception {
        FutureTask<String> f = new FutureTask<>(() -> {
            try {
                LispModule.eval("(with-input-from-string (s \"\") (read-char s))");
                return "no error";
            } catch (RuntimeException e) {
                return e.getMessage();
            }
        });
        Thread t = new Thread(f);
        t.setDaemon(true);
        t.start();
        assertTrue(f.get(60, TimeUnit.SECONDS).startsWith("END-OF-FILE"));
    }

    private static void assertLispError(String form, String report) {
        try {
            LispModule.eval(form);
            fail("no error from " + form);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(report));
        }
    }

    /** The dependency bundles load in the order fcfs/impl/Lisp uses, and define their packages. */
    public void testBundlesLoad() throws Exception {
        LispModule.loadBundleQuietly("fcfs--all-systems/alexandria--system", "COMMON-LISP");
        LispModule.loadBundleQuietly("fcfs--all-systems/bordeaux-threads--system", "COMMON-LISP");
        Thread t = new Thread(() -> {
            LispModule.loadBundleQuietly("fcfs--all-systems/cl-fad--system", "COMMON-LISP");
            LispModule.loadBundleQuietly("fcfs--all-systems/trivial-gray-streams--system", "COMMON-LISP");
        });
        t.start();
        LispModule.loadBundleQuietly("fcfs--all-systems/lparallel--system", "COMMON-LISP");
        t.join();
        LispModule.loadBundle("usocket--system", "COMMON-LISP");
        for (String p : new String[] {"ALEXANDRIA", "BORDEAUX-THREADS", "CL-FAD", "TRIVIAL-GRAY-STREAMS",
                "LPARALLEL", "SPLIT-SEQUENCE", "USOCKET"})
            assertNotNull(p, Packages.findPackage(p));
        assertEquals("(1 2 3)", LispModule.eval("(alexandria:flatten '((1) (2 (3))))").princToString());
        assertEquals(10, LispModule.eval("(let ((lparallel:*kernel* (lparallel:make-kernel 2)))"
                + " (unwind-protect (reduce #'+ (lparallel:pmapcar #'1+ '(0 1 2 3)))"
                + " (lparallel:end-kernel :wait t)))").intValue());
    }
}

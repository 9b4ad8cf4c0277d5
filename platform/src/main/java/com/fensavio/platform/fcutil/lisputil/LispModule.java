/*
 * Sets up one ABCL interpreter for the process in the static initializer, loads a system file and
 * installs a debugger hook. After that, any Lisp error reaching the hook is thrown to Java as a
 * RuntimeException rather than entering the interactive debugger. loadBundle evaluates a load form
 * for a bundle directory and wraps the named package. Instances look up the package's exported
 * symbols and their functions.
 */
package com.fensavio.platform.fcutil.lisputil;

import com.fensavio.platform.fcutil.util.Time;

import org.armedbear.lisp.Condition;
import org.armedbear.lisp.Function;
import org.armedbear.lisp.Interpreter;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.LispThread;
import org.armedbear.lisp.Load;
import org.armedbear.lisp.Packages;
import org.armedbear.lisp.SpecialBindingsMark;
import org.armedbear.lisp.Symbol;

public class LispModule {

    static {
        Time.printMillisecondsToRun("LispModule interpreter",
                () -> Interpreter.createInstance());
        Load.loadSystemFile("fasl-concat", false);
        installDebuggerHook();
    }
    /**
     * Kept so that report can bind the same hook again while it builds a condition's message.
     */
    private static Function hook;
    static void installDebuggerHook() {
        // Throwing here unwinds the Lisp stack into the Java caller of eval.
        Symbol.DEBUGGER_HOOK.setSymbolValue(hook = new Function() {
            public LispObject execute(LispObject c, LispObject h) {
                throw translateCondition(c);
            }});
        // The let captures the original ERROR before DEFUN replaces it, and the new ERROR passes
        // all its arguments on to that original; style warnings raised by the redefinition are
        // muffled.
        eval("(let ((error-orig #'error))"
                + "  (handler-bind ((style-warning #'(lambda (c)"
                + "                                    (declare (ignore c))"
                + "                                    (muffle-warning))))"
                + "    (defun error (&rest a)"
                +   "      (let ()"
				+ "        (apply error-orig a)))))");
	}
    private static RuntimeException translateCondition(LispObject c) {
        return new RuntimeException(
                (c instanceof Condition)
                ? String.format("%s: %s", c.typeOf().princToString(), report((Condition) c))
                : c.princToString());
    }
    /**
     * The hook runs with no hook of its own, so an error of the report itself (END-OF-FILE of an
     * ABCL stream has none) would reach the interactive debugger: the hook is bound again for it,
     * and such a report is left empty.
     */
    private static String report(Condition c) {
        LispThread thread = LispThread.currentThread();
        // The mark is taken before binding, so the finally block restores the caller's hook
        // binding even when the report fails.
        SpecialBindingsMark mark = thread.markSpecialBindings();
        thread.bindSpecial(Symbol.DEBUGGER_HOOK, hook);
        try {
            return c.getConditionReport();
        } catch (RuntimeException e) {
            return "";
        } finally {
            thread.resetSpecialBindings(mark);
        }
    }
    public static LispObject eval(String e) {
		return getInterpreter().eval(e);
	}
	public static Interpreter getInterpreter() {
		return Interpreter.interpreter;
	}
    
	private static final String loadWarn = "(load \"%s\")";
	/**
	 * For each style warning, this template invokes its muffle-warning restart, so loading goes on
	 * without printing it.
	 */
	private static final String loadQuiet = "(handler-bind ((style-warning #'(lambda (c) (invoke-restart (find-restart 'muffle-warning c))))) (load \"%s\"))";
	
	public static LispModule loadBundle(String filename, String packageName) {
		return loadBundle(loadWarn, filename, packageName);
	}
	
	// Style warnings are muffled while loading.
	// Note that important warnings (as opposed to style warnings) are not muffled.
	public static LispModule loadBundleQuietly(String filename, String packageName) {
		return loadBundle(loadQuiet, filename, packageName);
	}
	
	private static LispModule loadBundle(String loadTemplate, String filename, String packageName) {
		// For filename "foo" this loads "data/lib/foo/__loader__._"; the template's %s is filled
		// with that path.
		eval(String.format(loadTemplate, "data/lib/"+filename+"/__loader__._"));
        return new LispModule(Packages.findPackage(packageName));
	}
    
    private org.armedbear.lisp.Package p;
    
    public LispModule(org.armedbear.lisp.Package p) {
        this.p = p;
    }
    
    public Symbol sym(String name) {
        // Only symbols exported by the package are found; internal ones are not.
        return p.findExternalSymbol(name);
    }
    public Function fun(String name) {
        return (Function) sym(name).getSymbolFunction();
    }
    
}

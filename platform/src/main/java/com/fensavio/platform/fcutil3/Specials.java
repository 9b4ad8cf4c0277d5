/*
 * Binds a list of special variables on the current thread around one supplier call. Each
 * variable's value comes from the initializer at the same index, and all initializers run once, on
 * the first call. The bindings are undone when the call returns or throws.
 */
package com.fensavio.platform.fcutil3;

import com.fensavio.platform.fcutil2.ExceptionalSupplier;

import java.util.ArrayList;
import java.util.List;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.LispThread;
import org.armedbear.lisp.SpecialBindingsMark;
import org.armedbear.lisp.Symbol;

public class Specials {
	
	private final List<Symbol> vars;
	private final List<Function> initializers;
	/**
	 * Null until the first withSpecials call, then shared by every thread that uses this instance.
	 */
	private List<LispObject> vals;
	
	public Specials(List<Symbol> vars, List<Function> initializers) {
		this.vars = vars;
		this.initializers = initializers;
	}

	/*
	 * Runs f with the special variables bound to their initial values in the current thread.
	 */
	public <T, E extends Exception> T withSpecials(ExceptionalSupplier<T, E> f) throws E {
		LispThread thread = LispThread.currentThread();
		// The mark is taken before initialization, so a failing initializer still leaves the
		// caller's bindings restored.
		SpecialBindingsMark mark = thread.markSpecialBindings();
		try {
			 ensureInitialized();
			for (int i = 0; i < vars.size(); i++) {
				// vars and initializers are paired by index, so there must be at least as many
				// initializers as variables.
				thread.bindSpecial(vars.get(i), vals.get(i));
			}
			return f.get();
		} finally {
			thread.resetSpecialBindings(mark);
		}
	}

	private synchronized void ensureInitialized() {
		// Synchronized so that concurrent first calls run the initializers only once.
		if (vals == null)
			vals = initialVals();
	}

	private List<LispObject> initialVals() {
		List<LispObject> results = new ArrayList<>();
		for (Function init : initializers) {
			results.add(init.execute());
		}
		return results;
	}
	
}

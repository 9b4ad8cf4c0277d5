/*
 * Manual run that evaluates a failing Lisp assert through Lisp.eval.
 */
package com.fensavio.platform.fcfs.impl;

class TestLispAssert {
    
    public static void main(String[] args) throws Exception {
        Lisp.eval("(assert nil)");
    }
    
}

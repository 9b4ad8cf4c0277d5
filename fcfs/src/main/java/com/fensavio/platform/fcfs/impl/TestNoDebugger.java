/*
 * Manual run that evaluates an out-of-bounds aref through Lisp.eval.
 */
package com.fensavio.platform.fcfs.impl;

class TestNoDebugger {
    
    public static void main(String[] args) throws Exception {
        Lisp.eval("(aref \"1234\" 10)");
    }
    
}

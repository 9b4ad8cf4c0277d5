/*
 * Pairs a path string with a Lisp working directory, using NIL when none is given.
 */
package com.fensavio.platform.fcfs.impl;

import org.armedbear.lisp.LispObject;

public class PathSpec {

    private String pathString;
    private LispObject cwd;
    
    public PathSpec(String pathString) {
        this(pathString, org.armedbear.lisp.Lisp.NIL);
    }
    
    /**
     * Stores both values as given, without checking either one.
     */
    public PathSpec(String pathString, LispObject cwd) {
        this.pathString = pathString;
        this.cwd = cwd;
    }
    
    public String pathString() {
        return pathString;
    }
    
    /** @return the working directory, or NIL
     */
    public LispObject cwd() {
        return cwd;
    }
    
}

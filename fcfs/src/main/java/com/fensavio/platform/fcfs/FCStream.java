/*
 * Wraps a Lisp-side file-system stream so Java code can read its length through the fcfs Lisp
 * function FC-FILE-LENGTH.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispStream;

import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;

public class FCStream extends LispStream {
    
    public FCStream(LispObject fcs) {
        super(fcs);
    }
    
    public long length() {
        return ((LispInteger)Lisp.fcfsSym("FC-FILE-LENGTH").execute(stream)).longValue();
    }
    
}

/*
 * Edits key/value lists in a file's metadata by calling fcfs Lisp functions. Keys are converted to
 * Lisp strings, and byte arrays to Lisp byte vectors.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil.util.L;

import java.util.Arrays;
import java.util.List;

import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

/**
 * Lets you add vals on a file.
 */
public class UserVars {

    private LispObject metadata;

    public UserVars(LispObject metadata) {
        this.metadata = metadata;
    }

    public void addVal(String key, byte[] value) {
        Lisp.fcfsSym("ADD-VAL").execute(metadata, new SimpleString(key), LispUtil.byteArrayToLispVector(value));
    }

    public List<byte[]> getVals(String key) {
        // Converts each element of the returned Lisp sequence back to a Java byte array, keeping
        // the order Lisp returns.
        return L.mapcar(LispUtil::lispByteVectorToByteArray, Arrays.asList(Lisp.fcfsSym("GET-VALS").execute(metadata, new SimpleString(key)).copyToArray()));
    }

    public void removeFirstVal(String key, byte[] val) {
        Lisp.fcfsSym("REMOVE-FIRST-VAL").execute(metadata, new SimpleString(key), LispUtil.byteArrayToLispVector(val));
    }

    public void setVals(String key, List<byte[]> vals) {
        // Passes the whole list as one Lisp list of byte vectors.
        Lisp.fcfsSym("SET-VALS").execute(metadata, new SimpleString(key), LispUtil.javaToLispList(vals, LispUtil::byteArrayToLispVector));
    }

}

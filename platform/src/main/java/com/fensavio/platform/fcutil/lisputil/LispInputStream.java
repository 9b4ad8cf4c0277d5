package com.fensavio.platform.fcutil.lisputil;

import java.io.InputStream;

import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

/** A Java InputStream that reads the bytes of a binary Lisp stream. */
public class LispInputStream extends InputStream {

    private final LispStream s;

    public LispInputStream(LispStream s) {
        this.s = s;
    }

    @Override
    public int read() {
        LispObject b = Symbol.READ_BYTE.execute(s.stream, Lisp.NIL, Lisp.NIL);
        return b == Lisp.NIL ? -1 : b.intValue();
    }

    /** Fills b[off..off+len) with what the stream holds, up to its end. */
    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        byte[] buf = new byte[len];
        int n = Symbol.READ_SEQUENCE.execute(LispUtil.adaptByteArrayToLispVector(buf), s.stream).intValue();
        System.arraycopy(buf, 0, b, off, n);
        return n == 0 ? -1 : n;
    }
}

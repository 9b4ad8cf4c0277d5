package com.fensavio.platform.fcutil.lisputil;

import java.io.OutputStream;
import java.util.Arrays;

import org.armedbear.lisp.Fixnum;
import org.armedbear.lisp.Symbol;

/** A Java OutputStream that writes to a binary Lisp stream. */
public class LispOutputStream extends OutputStream {

    private final LispStream s;

    public LispOutputStream(LispStream s) {
        this.s = s;
    }

    @Override
    public void write(int b) {
        Symbol.WRITE_BYTE.execute(Fixnum.getInstance(b & 255), s.stream);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        Symbol.WRITE_SEQUENCE.execute(LispUtil.adaptByteArrayToLispVector(Arrays.copyOfRange(b, off, off + len)), s.stream);
    }
}

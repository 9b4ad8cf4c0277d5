package com.fensavio.platform.fcutil.lisputil;

import java.io.InputStream;
import java.io.OutputStream;

import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.Stream;
import org.armedbear.lisp.Symbol;

/**
 * A Lisp stream of (unsigned-byte 8) over a Java stream, with no buffer between them: a byte read
 * is taken from the Java stream only when Lisp asks for it, and a byte written reaches it at once.
 */
public class UnbufferedBinaryStream extends Stream {

    private UnbufferedBinaryStream() {
        super(Symbol.SYSTEM_STREAM);
        elementType = Lisp.UNSIGNED_BYTE_8;
    }

    public UnbufferedBinaryStream(InputStream in) {
        this();
        initAsBinaryInputStream(in);
    }

    public UnbufferedBinaryStream(OutputStream out) {
        this();
        initAsBinaryOutputStream(out);
    }
}

/*
 * Wraps a Lisp stream object so Java code can read and write it through InputStream and
 * OutputStream adapters and move within it in the manner of RandomAccessFile, passing each
 * position or close call to the Lisp FILE-POSITION or CLOSE function.
 */
package com.fensavio.platform.fcutil.lisputil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Symbol;

public class LispStream implements Closeable {
    
    protected LispObject stream;
    protected InputStream in;
    protected OutputStream out;
    
    public LispStream(LispObject stream) {
        this.stream = stream;
        in = new LispInputStream(this);
        // Both adapters are given this wrapper rather than the raw Lisp stream.
        out = new LispOutputStream(this);
    }
    
    public InputStream getIn() { return in; }
    public OutputStream getOut() { return out; }
    
    // RandomAccessFile api:
    
    public long getFilePointer() {
        // With no position argument FILE-POSITION returns the current position, which is read here
        // as a long.
        return ((LispInteger) Symbol.FILE_POSITION.execute(stream)).longValue();
    }
    public void seek(long pos) throws IOException {
        // FILE-POSITION with a position returns NIL when it cannot move there. That result is
        // turned into an IOException.
        if (Lisp.NIL.equals(Symbol.FILE_POSITION.execute(stream, LispInteger.getInstance(pos))))
            throw new IOException("seek failed: "+pos);
    }
    
    @Override
    public void close() {
        // The value CLOSE returns is ignored.
        Symbol.CLOSE.execute(stream);
    }
    
}

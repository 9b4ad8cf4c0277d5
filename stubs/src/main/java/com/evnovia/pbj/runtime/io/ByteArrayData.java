// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime.io;

import com.evnovia.pbj.runtime.io.stream.EOFException;

import java.nio.BufferOverflowException;

/** Reads and writes over one byte array, from a position up to a limit (at first, the array's end). */
public final class ByteArrayData implements ReadableSequentialData, WritableSequentialData {
    private final byte[] buffer;
    private long position;
    private long limit;

    public ByteArrayData(byte[] buffer) {
        this(buffer, 0);
    }

    public ByteArrayData(byte[] buffer, int position) {
        this.buffer = buffer;
        this.position = position;
        this.limit = buffer.length;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public long limit() {
        return limit;
    }

    /** A limit past the array's end is taken as the array's end. */
    @Override
    public void limit(long limit) {
        this.limit = Math.min(limit, buffer.length);
    }

    @Override
    public byte readByte() {
        if (position >= limit) {
            throw new EOFException();
        }
        return buffer[(int) position++];
    }

    @Override
    public void writeByte(byte b) {
        if (position >= limit) {
            throw new BufferOverflowException();
        }
        buffer[(int) position++] = b;
    }
}

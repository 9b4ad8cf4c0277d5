// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime.io;

/** Data read in order, from {@link #position()} up to {@link #limit()}. */
public interface ReadableSequentialData {
    long position();

    long limit();

    /** Sets the limit; reads past it throw {@link com.evnovia.pbj.runtime.io.stream.EOFException}. */
    void limit(long limit);

    /** Reads one byte, or throws {@link com.evnovia.pbj.runtime.io.stream.EOFException} at the limit. */
    byte readByte();

    default boolean hasRemaining() {
        return position() < limit();
    }

    /** Reads a varint of up to 10 bytes; the high bits of a longer value (a negative int32) are dropped. */
    default int readVarInt(boolean zigZag) {
        final int value = (int) readVarLong(false);
        return zigZag ? (value >>> 1) ^ -(value & 1) : value;
    }

    default long readVarLong(boolean zigZag) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return zigZag ? (value >>> 1) ^ -(value & 1) : value;
            }
        }
        throw new IllegalStateException("Malformed varint");
    }
}

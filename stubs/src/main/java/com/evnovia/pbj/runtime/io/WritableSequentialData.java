// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime.io;

/** Data written in order. */
public interface WritableSequentialData {
    void writeByte(byte b);

    default void writeBytes(byte[] bytes) {
        for (byte b : bytes) {
            writeByte(b);
        }
    }

    /** Writes an int as a varint; a negative value without zigzag takes 10 bytes, as int32 does in protobuf. */
    default void writeVarInt(int value, boolean zigZag) {
        writeVarLong(zigZag ? Integer.toUnsignedLong((value << 1) ^ (value >> 31)) : value, false);
    }

    default void writeVarLong(long value, boolean zigZag) {
        long v = zigZag ? (value << 1) ^ (value >> 63) : value;
        while ((v & ~0x7FL) != 0) {
            writeByte((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        writeByte((byte) v);
    }
}

// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.io.ByteArrayData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Writes fields into a byte array at an offset, the same bytes as {@link ProtoWriterTools}; each method
 * returns the number of bytes written. The array must have room for them.
 */
public final class ProtoArrayWriterTools {
    private ProtoArrayWriterTools() {}

    private interface Writer {
        void writeTo(WritableSequentialData out) throws IOException;
    }

    private static int write(byte[] output, int offset, Writer writer) {
        final ByteArrayData out = new ByteArrayData(output, offset);
        try {
            writer.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (int) (out.position() - offset);
    }

    public static int writeString(byte[] output, int offset, FieldDefinition field, String value, boolean skipDefault) {
        return write(output, offset, out -> ProtoWriterTools.writeString(out, field, value, skipDefault));
    }

    public static int writeInt32(byte[] output, int offset, FieldDefinition field, int value, boolean skipDefault) {
        return write(output, offset, out -> ProtoWriterTools.writeInteger(out, field, value, skipDefault));
    }

    public static int writeInt64(byte[] output, int offset, FieldDefinition field, long value, boolean skipDefault) {
        return write(output, offset, out -> ProtoWriterTools.writeLong(out, field, value, skipDefault));
    }

    public static int writeBytes(byte[] output, int offset, FieldDefinition field, Bytes value, boolean skipDefault) {
        return write(output, offset, out -> ProtoWriterTools.writeBytes(out, field, value, skipDefault));
    }

    public static int writeOptionalUInt32Value(byte[] output, int offset, FieldDefinition field, Integer value) {
        return write(output, offset, out -> ProtoWriterTools.writeOptionalInteger(out, field, value));
    }

    public static <T> int writeMessage(byte[] output, int offset, FieldDefinition field, T message, Codec<T> codec) {
        return write(output, offset, out -> ProtoWriterTools.writeMessage(out, field, message, codec));
    }

    public static int writeUnsignedVarInt(byte[] output, int offset, int value) {
        return write(output, offset, out -> out.writeVarLong(Integer.toUnsignedLong(value), false));
    }
}

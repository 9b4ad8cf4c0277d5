// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sizes and writes fields in the protobuf wire format. With {@code skipDefault}, a zero or empty value
 * is not written (proto3). int32 values are sign-extended to 64 bits, as protobuf does.
 */
public final class ProtoWriterTools {
    private static final int VARINT = ProtoConstants.WIRE_TYPE_VARINT.ordinal();
    private static final int DELIMITED = ProtoConstants.WIRE_TYPE_DELIMITED.ordinal();
    /** Tag of field 1, varint: the value inside a google.protobuf.UInt32Value wrapper. */
    private static final int WRAPPED_VALUE_TAG = 8;

    private ProtoWriterTools() {}

    public static int sizeOfVarInt32(int value) {
        return sizeOfVarLong(value);
    }

    private static int sizeOfVarLong(long value) {
        return (63 - Long.numberOfLeadingZeros(value | 1)) / 7 + 1;
    }

    private static int sizeOfDelimited(FieldDefinition field, long length) {
        return sizeOfVarInt32(field.number() << 3) + sizeOfVarLong(length) + (int) length;
    }

    public static int sizeOfString(FieldDefinition field, String value, boolean skipDefault) {
        return sizeOfBytes(field, utf8(value), skipDefault);
    }

    public static int sizeOfInteger(FieldDefinition field, int value, boolean skipDefault) {
        return sizeOfLong(field, value, skipDefault);
    }

    public static int sizeOfLong(FieldDefinition field, long value, boolean skipDefault) {
        return skipDefault && value == 0 ? 0 : sizeOfVarInt32(field.number() << 3) + sizeOfVarLong(value);
    }

    public static int sizeOfBytes(FieldDefinition field, Bytes value, boolean skipDefault) {
        return skipDefault && value.length() == 0 ? 0 : sizeOfDelimited(field, value.length());
    }

    /** A google.protobuf.UInt32Value wrapper, absent when null; 0 is an empty wrapper. */
    public static int sizeOfOptionalInteger(FieldDefinition field, Integer value) {
        return value == null ? 0 : sizeOfDelimited(field, sizeOfWrapped(value));
    }

    private static int sizeOfWrapped(int value) {
        return value == 0 ? 0 : 1 + sizeOfVarLong(Integer.toUnsignedLong(value));
    }

    /** A nested message, absent when null. */
    public static <T> int sizeOfMessage(FieldDefinition field, T message, Codec<T> codec) {
        return message == null ? 0 : sizeOfDelimited(field, codec.measureRecord(message));
    }

    private static void writeTag(WritableSequentialData out, FieldDefinition field, int wireType) {
        out.writeVarInt((field.number() << 3) | wireType, false);
    }

    public static void writeString(WritableSequentialData out, FieldDefinition field, String value, boolean skipDefault) {
        writeBytes(out, field, utf8(value), skipDefault);
    }

    public static void writeInteger(WritableSequentialData out, FieldDefinition field, int value, boolean skipDefault) {
        writeLong(out, field, value, skipDefault);
    }

    public static void writeLong(WritableSequentialData out, FieldDefinition field, long value, boolean skipDefault) {
        if (!skipDefault || value != 0) {
            writeTag(out, field, VARINT);
            out.writeVarLong(value, false);
        }
    }

    public static void writeBytes(WritableSequentialData out, FieldDefinition field, Bytes value, boolean skipDefault) {
        if (!skipDefault || value.length() != 0) {
            writeTag(out, field, DELIMITED);
            out.writeVarLong(value.length(), false);
            value.writeTo(out);
        }
    }

    public static void writeOptionalInteger(WritableSequentialData out, FieldDefinition field, Integer value) {
        if (value != null) {
            writeTag(out, field, DELIMITED);
            out.writeVarInt(sizeOfWrapped(value), false);
            if (value != 0) {
                out.writeVarInt(WRAPPED_VALUE_TAG, false);
                out.writeVarLong(Integer.toUnsignedLong(value), false);
            }
        }
    }

    public static <T> void writeMessage(WritableSequentialData out, FieldDefinition field, T message, Codec<T> codec)
            throws IOException {
        if (message != null) {
            writeTag(out, field, DELIMITED);
            out.writeVarInt(codec.measureRecord(message), false);
            codec.write(message, out);
        }
    }

    private static Bytes utf8(String value) {
        return Bytes.wrap(value.getBytes(StandardCharsets.UTF_8));
    }
}

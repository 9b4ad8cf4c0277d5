// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.io.ReadableSequentialData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Reads field values in the protobuf wire format; the tag has been read already. */
public final class ProtoParserTools {
    private ProtoParserTools() {}

    public static int readInt32(ReadableSequentialData input) {
        return input.readVarInt(false);
    }

    public static int readUint32(ReadableSequentialData input) {
        return input.readVarInt(false);
    }

    public static long readInt64(ReadableSequentialData input) {
        return input.readVarLong(false);
    }

    public static String readString(ReadableSequentialData input, int maxSize) throws ParseException {
        return new String(read(input, readLength(input, maxSize)), StandardCharsets.UTF_8);
    }

    public static Bytes readBytes(ReadableSequentialData input, int maxSize) throws ParseException {
        return Bytes.wrap(read(input, readLength(input, maxSize)));
    }

    /** Reads a length-delimited nested message with {@code codec}, within its length. */
    public static <T> T readMessage(ReadableSequentialData input, Codec<T> codec, boolean strictMode,
            boolean parseUnknownFields, int maxDepth, int maxSize) throws ParseException {
        final int length = readLength(input, maxSize);
        final long limit = input.limit();
        input.limit(input.position() + length);
        final T message = codec.parse(input, strictMode, parseUnknownFields, maxDepth, maxSize);
        input.limit(limit);
        return message;
    }

    /** Reads a length that fits in maxSize and in the bytes left. */
    private static int readLength(ReadableSequentialData input, int maxSize) throws ParseException {
        final int length = input.readVarInt(false);
        if (length < 0 || length > maxSize || length > input.limit() - input.position()) {
            throw new ParseException("Bad length " + length + " at position " + input.position());
        }
        return length;
    }

    private static byte[] read(ReadableSequentialData input, int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = input.readByte();
        }
        return bytes;
    }

    /** Reads the value of a field of the given wire type, as it is written after the tag. */
    public static Bytes extractField(ReadableSequentialData input, ProtoConstants wireType, int maxSize)
            throws ParseException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final WritableSequentialData out = bytes::write;
        switch (wireType) {
            case WIRE_TYPE_VARINT -> out.writeVarLong(input.readVarLong(false), false);
            case WIRE_TYPE_FIXED_64_BIT -> out.writeBytes(read(input, 8));
            case WIRE_TYPE_FIXED_32_BIT -> out.writeBytes(read(input, 4));
            case WIRE_TYPE_DELIMITED -> {
                final int length = readLength(input, maxSize);
                out.writeVarInt(length, false);
                out.writeBytes(read(input, length));
            }
            default -> throw new ParseException("Unsupported wire type " + wireType);
        }
        return Bytes.wrap(bytes.toByteArray());
    }

    public static void skipField(ReadableSequentialData input, ProtoConstants wireType, int maxSize)
            throws ParseException {
        extractField(input, wireType, maxSize);
    }
}

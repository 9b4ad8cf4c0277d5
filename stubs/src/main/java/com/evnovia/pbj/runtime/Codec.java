// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.io.ReadableSequentialData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;

import java.io.IOException;

/** Reads and writes one message type in the protobuf wire format. */
public interface Codec<T> {
    /** Depth of nested messages and size of one field that {@link #parse(ReadableSequentialData)} allows. */
    int DEFAULT_MAX_DEPTH = 512;
    int DEFAULT_MAX_SIZE = 2 * 1024 * 1024;

    /**
     * Parses a message from {@code input} up to its limit: strict mode rejects unknown fields, else they are
     * kept when {@code parseUnknownFields} and skipped otherwise.
     */
    T parse(ReadableSequentialData input, boolean strictMode, boolean parseUnknownFields, int maxDepth, int maxSize)
            throws ParseException;

    /** Parses leniently, skipping unknown fields. */
    default T parse(ReadableSequentialData input) throws ParseException {
        return parse(input, false, false, DEFAULT_MAX_DEPTH, DEFAULT_MAX_SIZE);
    }

    void write(T item, WritableSequentialData output) throws IOException;

    /** Writes {@code item} into {@code output} at {@code startOffset}; returns the number of bytes written. */
    int write(T item, byte[] output, int startOffset);

    /** The number of bytes {@code write} writes for {@code item}. */
    int measureRecord(T item);

    default boolean fastEquals(T item, ReadableSequentialData input) throws ParseException {
        return item.equals(parse(input));
    }

    T getDefaultInstance();
}

// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.jsonparser.JSONParser;

/** Reads and writes one message type as proto3 JSON. */
public interface JsonCodec<T> {
    T parse(JSONParser.ObjContext root, boolean strictMode, int maxDepth, int maxSize) throws ParseException;

    /** The message as a JSON object, its lines indented by {@code indent}; inline leaves out the first indent. */
    String toJSON(T data, String indent, boolean inline);

    default String toJSON(T data) {
        return toJSON(data, "", false);
    }

    /** Parses JSON text; strict mode rejects unknown fields. */
    default T parse(String json, boolean strictMode) throws ParseException {
        return parse(JSONParser.parse(json), strictMode, Codec.DEFAULT_MAX_DEPTH, Codec.DEFAULT_MAX_SIZE);
    }
}

// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

import com.evnovia.pbj.runtime.io.buffer.Bytes;

/**
 * A field the schema does not know, kept as read: {@code bytes} is its encoded value without the
 * tag (for a length-delimited field, the length and the data). Ordered by field number.
 */
public record UnknownField(int field, ProtoConstants wireType, Bytes bytes) implements Comparable<UnknownField> {
    @Override
    public int compareTo(UnknownField other) {
        return Integer.compare(field, other.field);
    }

    public void printToString(StringBuilder sb) {
        sb.append(this);
    }
}

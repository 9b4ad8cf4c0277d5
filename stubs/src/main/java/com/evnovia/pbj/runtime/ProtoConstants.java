// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

/** The protobuf wire types; the ordinal is the wire type number. */
public enum ProtoConstants {
    WIRE_TYPE_VARINT, WIRE_TYPE_FIXED_64_BIT, WIRE_TYPE_DELIMITED, WIRE_TYPE_GROUP_START, WIRE_TYPE_GROUP_END,
    WIRE_TYPE_FIXED_32_BIT;

    /** The wire type numbered {@code wireType}; a number above 5 throws ArrayIndexOutOfBoundsException. */
    public static ProtoConstants get(int wireType) {
        return values()[wireType];
    }
}

// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

/** The protobuf types of the fields the callers declare. */
public enum FieldType {
    STRING, INT32, UINT32, INT64, BYTES, MESSAGE
}

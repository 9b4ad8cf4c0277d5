// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

/** Thrown in strict mode for a field the schema does not know. */
public class UnknownFieldException extends ParseException {
    public UnknownFieldException(String field) {
        super("Unknown field " + field);
    }

    public UnknownFieldException(int field) {
        this(Integer.toString(field));
    }
}

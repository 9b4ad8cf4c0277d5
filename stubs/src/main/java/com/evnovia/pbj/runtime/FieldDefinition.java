// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime;

/** One field of a message: its name, type and field number. */
public record FieldDefinition(String name, FieldType type, boolean repeated, boolean optional, boolean oneOf, int number) {}

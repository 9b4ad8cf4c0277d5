// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime.io.stream;

/** Thrown when a read goes past the limit of the data. Unchecked, as the readers do not declare it. */
public class EOFException extends RuntimeException {
    public EOFException() {
        super("Read past the end of the data");
    }
}

package com.fensavio.platform;

import java.io.IOException;

/**
 * An object that copies in constant time and moves through FC data streams.
 */
public interface FastCopyable {
    FastCopyable copy();

    void copyTo(FCDataOutputStream outStream) throws IOException;

    void copyFrom(FCDataInputStream inStream) throws IOException;
}

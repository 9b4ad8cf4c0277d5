package com.fensavio.platform;

import java.io.DataInputStream;
import java.io.InputStream;

/** The stream that {@link FastCopyable#copyFrom} reads from. */
public class FCDataInputStream extends DataInputStream {
    public FCDataInputStream(InputStream in) {
        super(in);
    }
}

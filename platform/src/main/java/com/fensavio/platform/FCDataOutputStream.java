package com.fensavio.platform;

import java.io.DataOutputStream;
import java.io.OutputStream;

/** The stream that {@link FastCopyable#copyTo} writes to. */
public class FCDataOutputStream extends DataOutputStream {
    public FCDataOutputStream(OutputStream out) {
        super(out);
    }
}

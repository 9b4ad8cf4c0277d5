/*
 * Computes a SHA-256 digest of a DatabaseFC's exported contents without holding them in memory: a
 * background thread writes the export through an FCDataOutputStream into a pipe, while the calling
 * thread reads the pipe and feeds the digest. The digest is returned only if the export finished
 * without throwing.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.reflect.ReflectUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DatabaseFCHash {

    private static final String ALG = "SHA-256";
    private static final int PIPE_SIZE = 1024;

    public static byte[] compute(DatabaseFC fc) {

        class ResultHolder {
            /**
             * Volatile so the reading thread sees the flag written by the export thread.
             */
            volatile boolean succeeded = false;
        }
        ResultHolder result = new ResultHolder();

        PipedOutputStream out = new PipedOutputStream();
        FCDataOutputStream out1 = (FCDataOutputStream) ReflectUtil.newInstance(FCDataOutputStream.class, new Class[] { OutputStream.class }, new Object[] { out });

        // The pipe holds at most PIPE_SIZE bytes, so the writer blocks until this thread drains
        // it.
        try (PipedInputStream in = new PipedInputStream(out, PIPE_SIZE)) {

            // export on a separate thread, hashing the piped bytes here
            new Thread(
                    () -> {
                        try {
                            fc.exportContentsTo(out1);
                            // Set only after a normal return; if the export throws, the finally
                            // still closes the stream, ending the read loop.
                            result.succeeded = true;
                        } finally {
                            try {
                                out1.close();
                            } catch (IOException exc) {
                                // ignore
                            }
                        }
                    }
            ).start();

            byte[] buf = new byte[PIPE_SIZE];
            MessageDigest md = MessageDigest.getInstance(ALG);
            for (int len; (len = in.read(buf, 0, buf.length)) != -1;) {
                md.update(buf, 0, len);
            }

            if (!result.succeeded) {
                throw new RuntimeException("failed to fully stream database bytes");
            }

            // SHA-256 yields a 32-byte digest.
            return md.digest();

        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }

    }

}

/*
 * Keeps a pool of SHA-256 digests and installs its singleton as the Lisp function HASH, which
 * hashes the first end bytes of a byte vector and returns the digest as a vector. FileToChunks
 * borrows digests from the same pool.
 */
package com.fensavio.platform.fcfs.impl.overrides;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingQueue;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;

public class JavaHash extends Function {

    /**
     * Built during class initialization, before the static fields below; algorithm and POOLMAX are
     * compile-time constants, so the constructor already sees their values.
     */
    static JavaHash instance = new JavaHash();

    private JavaHash() {
        try {
            for (int i = 0; i < POOLMAX; i++) {
                pool.add(MessageDigest.getInstance(algorithm));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String algorithm = "SHA-256";

    /** Maximum number of SHA-256 MessageDigest instances to keep hanging around. */
    private static final int POOLMAX = 32;

    public static void initialize() {
        Lisp.fcfsSym("HASH").setSymbolFunction(instance);
    }

    /**
     * take() blocks while all 32 digests are in use, which bounds how much hashing runs at once.
     */
    LinkedBlockingQueue<MessageDigest> pool = new LinkedBlockingQueue<>();

    @Override
    public LispObject execute(LispObject bytes, LispObject end) {
        return LispUtil
                .byteArrayToLispVector(hash(LispUtil.lispByteVectorToByteArray(bytes), end.intValue()));
    }

    private byte[] hash(byte[] bytes, int len) {
        MessageDigest md;
        try {
            // An interrupted wait is rethrown unchecked. The digest always goes back in finally:
            // it is reset first if update or digest failed, and on success digest() has already
            // reset it.
            md = pool.take();
            try {
                md.update(bytes, 0, len);
                return md.digest();
            } catch (Exception e) {
                md.reset();
                throw new RuntimeException(e);
            } finally {
                pool.put(md);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.FastCopyable;
import com.fensavio.platform.reflect.ReflectUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash of a FastCopyable.
 */
public class FastCopyableHash {
	private final static String ALG = "SHA-256";
	private static final int PIPE_SIZE = 1024;

	/**
	 * Compute a hash of the given FastCopyable. */
	public static byte[] compute(FastCopyable fc) {
		// Set up a piped stream. The FastCopyable writes data into the
		// outputstream and this method computes the hash out of the inputstream.
		class ResultHolder {
			/**
			 * Volatile so that this thread sees the flag set by the writer thread.
			 */
			volatile boolean succeeded = false;
		}

		ResultHolder result = new ResultHolder();

		PipedOutputStream out = new PipedOutputStream();

		FCDataOutputStream dataOut = (FCDataOutputStream) ReflectUtil.newInstance(FCDataOutputStream.class,
			new Class[]{
				OutputStream.class,
			}, new Object[]{
				out,
			});

		// The reader must be a different thread from the writer: a pipe holds only PIPE_SIZE
		// bytes, so a single thread writing it would block forever once the buffer filled.
		try (PipedInputStream in = new PipedInputStream(out, PIPE_SIZE)) {
			// Run the FastCopyable.copyTo on a new thread.
			(new Thread(() -> {
				try {
					fc.copyTo(dataOut);
					result.succeeded = true;
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					try {
						dataOut.close();
					} catch (IOException e) {
						//ignored
					}
				}
			})).start();

			// Compute the hash of the input stream as it streams in.
			byte[] buf = new byte[PIPE_SIZE];

			MessageDigest md = MessageDigest.getInstance(ALG);

			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				md.update(buf, 0, len);
			}

			// Closing in the finally also ends the stream when copyTo throws, so reaching end of
			// input alone does not prove the whole state was hashed.
			if (! result.succeeded) {
				throw new RuntimeException("failed to fully stream database bytes");
			}

			return md.digest();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new RuntimeException(e);
		}
	}
}

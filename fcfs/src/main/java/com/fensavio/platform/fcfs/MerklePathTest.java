/*
 * Builds a small directory tree holding one file, asks FCFS for the Merkle path from the file's
 * hash up to /a, and checks that path by rehashing. Each record after the first holds a chunk and
 * an offset. The running hash must appear in that chunk at that offset, and the SHA-256 of the
 * chunk becomes the next hash. The finally block removes the tree even when an assertion fails.
 */
package com.fensavio.platform.fcfs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class MerklePathTest extends TestCase {

    public MerklePathTest(String name) {
        super(name);
    }
    
    public void test1() throws Exception {
        FCFS.mkdir("/a");
        try {
            FCFS.mkdir("/a/b");
            FCFS.mkdir("/a/b/c");
            FCFS.dump("text".getBytes("UTF-8"), "/a/b/c/file");
            byte[] fileHash = FCFS.fcNamei("/a/b/c/file");
            byte[] aHash = FCFS.fcNamei("/a");
            assertNotNull(fileHash);
            assertNotNull(aHash);
            List<Object[]> m = FCFS.merklePath("/a/b/c/file", "/a"); // from hash of /a/b/c/file up to hash of /a
            assertTrue(Arrays.equals(fileHash, (byte[]) m.get(0)[0]));
            assertTrue(m.size() > 1);
            Iterator<Object[]> records = m.iterator();
            // Skips the first record, which carries the starting hash rather than a chunk to
            // check.
            records.next();
            assertTrue(Arrays.equals(aHash, validateMerklePath(fileHash, records)));
        } finally {
            FCFS.rm("/a");
        }
    }

    private static byte[] validateMerklePath(byte[] hash, Iterator<Object[]> records) throws NoSuchAlgorithmException {
        while (records.hasNext()) {
            Object[] rec = records.next();
            byte[] chunk = (byte[]) rec[1];
            int offset = (Integer) rec[2];
            // A mismatch yields null, which makes the final Arrays.equals against the non-null
            // aHash fail.
            if (!contains(chunk, hash, offset)) return null;
            hash = hash(chunk);
        }
        return hash;
    }

    private static boolean contains(byte[] larger, byte[] smaller, int largerOffset) {
        // Rejects an offset that would run past the chunk, e.g. a 32-byte hash at offset 10 in a
        // 40-byte chunk needs 42 bytes.
        if (larger.length < largerOffset + smaller.length) return false;
        for (int i = 0; i < smaller.length; i++)
            if (larger[largerOffset + i] != smaller[i]) return false;
        return true;
    }

    private static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

}

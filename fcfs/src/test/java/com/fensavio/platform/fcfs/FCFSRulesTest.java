/*
 * Checks rules of the shared FCFS store: Lisp errors reaching Java, missing paths, mkdir on an
 * existing folder, metadata and the hash, export then import, and collection of chunk files. The
 * tests use fixed paths under the root and remove them again at the end.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil3.TestUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.armedbear.lisp.Pathname;

import junit.framework.TestCase;

public class FCFSRulesTest extends TestCase {

    public void testLispErrorReachesJava() {
        try {
            Lisp.eval("(assert nil)");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The assertion NIL failed"));
        }
    }

    public void testMissingPaths() {
        // Removing first makes sure the path is missing even if an earlier run left it.
        FCFS.rm("/rules-missing");
        // A missing path gives null from fcNamei, while ls and slurpS throw.
        assertNull(FCFS.fcNamei("/rules-missing/x"));
        try {
            FCFS.ls("/rules-missing");
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            FCFS.slurpS("/rules-missing");
            fail();
        } catch (RuntimeException expected) {
        }
        FCFS.rm("/rules-missing"); // removing what is not there is no error
    }

    public void testMkdirKeepsExistingDirectory() {
        FCFS.rm("/rules-d");
        FCFS.mkdir("/rules-d");
        FCFS.dumpS("kept", "/rules-d/f");
        // A second mkdir must not replace the existing folder with an empty one, so the file
        // written before it stays.
        FCFS.mkdir("/rules-d");
        assertEquals("kept", FCFS.slurpS("/rules-d/f"));
        FCFS.rm("/rules-d");
    }

    /** Removing the values added gives the old hash back. */
    public void testMetadataRemovalRestoresHash() throws Exception {
        FCFS.dumpS("meta", "/rules-m");
        byte[] before = FCFS.fcNamei("/rules-m");
        FCFS.callForIOOnMetaVars(uv -> {
            uv.addVal("k", "a".getBytes());
            uv.addVal("k", "b".getBytes());
            return null;
        }, "/rules-m");
        // The hash must change once values are added, or the later equality would prove nothing.
        assertFalse(java.util.Arrays.equals(before, FCFS.fcNamei("/rules-m")));
        FCFS.callForIOOnMetaVars(uv -> {
            uv.removeFirstVal("k", "a".getBytes());
            uv.removeFirstVal("k", "b".getBytes());
            return null;
        }, "/rules-m");
        TestUtil.assertEquals(before, FCFS.fcNamei("/rules-m"));
        FCFS.rm("/rules-m");
    }

    /** A file of several chunks written through a stream, exported and imported: the same hash. */
    public void testImportOfExportGivesSameHash() throws Exception {
        // 3 × 65536 + 17 = 196625 bytes, and seed 1 makes every run write the same data.
        byte[] data = new byte[3 * 65536 + 17];
        new Random(1).nextBytes(data);
        FCFS.dump(data, "/rules-big");
        Path tmp = Files.createTempDirectory("rules").resolve("big");
        try {
            FCFS.exportRec("/rules-big", tmp.toString());
            FCFS.importRec(tmp.toString(), "/rules-big2");
            TestUtil.assertEquals(FCFS.fcNamei("/rules-big"), FCFS.fcNamei("/rules-big2"));
        } finally {
            Files.deleteIfExists(tmp);
            FCFS.rm("/rules-big");
            FCFS.rm("/rules-big2");
        }
    }

    /** The collector deletes the chunk files that nothing reachable needs, and keeps the rest. */
    public void testCollectorDeletesUnreachableChunks() throws Exception {
        FCFS.dumpS("stays", "/rules-live");
        FCFS.dumpS("goes " + System.nanoTime(), "/rules-dead");
        List<File> live = new ArrayList<>();
        // Each chunk is hashed with SHA-256 and mapped to its chunk file, so the test takes chunk
        // files to be named by the SHA-256 of their bytes.
        FCFS.callWithChunks(chunk -> live.add(chunkFile(sha256(chunk))), "/rules-live", true);
        // The timestamp in the text makes this content unique to the run, so no other entry keeps
        // its chunk reachable.
        File dead = chunkFile(FCFS.fcNamei("/rules-dead"));
        assertTrue(dead.exists());
        FCFS.rm("/rules-dead");
        // Collection runs after rm, when the dead file's chunk is no longer reachable.
        Lisp.eval("(fcfs:collect-garbage)");
        for (File f : live)
            assertTrue(f.toString(), f.exists());
        assertFalse(dead.exists());
        assertEquals("stays", FCFS.slurpS("/rules-live"));
        FCFS.rm("/rules-live");
    }

    private static File chunkFile(byte[] hash) {
        // CHUNK-PATH-NAME-H maps a hash, passed as a Lisp byte vector, to the Pathname of its
        // chunk file, whose namestring becomes the File.
        return new File(((Pathname) Lisp.fcfsSym("CHUNK-PATH-NAME-H")
                .execute(LispUtil.byteArrayToLispVector(hash))).getNamestring());
    }

    private static byte[] sha256(byte[] b) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * JUnit tests that drive FCFS through its static methods against the file system that class
 * loading sets up. They create and remove paths under the root, print listings and header figures,
 * and compare contents read back with what was written. They cover file operations and meta
 * variables, import and export, and three ways of serializing and deserializing an entity. The
 * first FCFS call loads the class, which runs its start-up.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcutil3.TestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import static com.fensavio.platform.fcutil.util.U.p;

public class FCFSTest extends TestCase {
    public FCFSTest(String name) {
        super(name);
    }

    public void test1() throws Exception {
        // This first call loads FCFS and runs its whole start-up before listing the root.
        p(FCFS.ls("/"));

        // Path specs both relative and absolute
        FCFS.mkdir("dir1");
        p(FCFS.ls("/"));
        p(FCFS.ls("/dir1"));

        FCFS.dump("hallo world".getBytes(), "/dir1/file1");
        assertEquals("hallo world", FCFS.slurpS("/dir1/file1"));
        // Reads the same file by relative and by absolute path, as text and as bytes, and expects
        // both to match.
        assertEquals(FCFS.slurpS("dir1/file1"), new String(FCFS.slurp("/dir1/file1")));

        FCFS.cp("/dir1/file1", "/dir1/file2");
        p(FCFS.ls("/dir1"));

        // The directory's header must report the directory type; the size figures are printed, not
        // checked.
        Header h = FCFS.loadHeaderAtPath("/dir1");
        assertEquals(Header.EntityType.DIR, h.type());
        p("depth: " + h.depth());
        p("size: " + h.entityPlusMetadataSize());
        p("metadata-size: " + h.metadataSize());
        p("tree size: " + h.treeSize());

        p("size dedup: " + FCFS.sizeDedupPath("/dir1"));

        FCFS.rm("/dir1/file2");
        FCFS.rm("/dir1/file1");

        // Test of meta var wrappers
        byte[] origHash = FCFS.fcNamei("/dir1");
        // Two values are added under one key; the assertions below expect both back in the order
        // they were added.
        FCFS.callForIOOnMetaVars((uv) -> {
            uv.addVal("pinned", "user1".getBytes());
            uv.addVal("pinned", "user2".getBytes());
            return null;
        }, "/dir1");
        List<byte[]> vals =
                FCFS.callForIOOnMetaVars((uv) ->
                        uv.getVals("pinned"), "/dir1");
        assertEquals(2, vals.size());
        assertEquals("user1", new String(vals.get(0)));
        assertEquals("user2", new String(vals.get(1)));
        // Clearing the key must bring the directory's hash back to the one read before the values
        // were added.
        FCFS.callForIOOnMetaVars((uv) -> {
            uv.setVals("pinned", Collections.emptyList());
            return null;
        }, "/dir1");
        TestUtil.assertEquals(origHash, FCFS.fcNamei("/dir1"));

        Path tmpFile = createTempFile();
        Files.write(tmpFile, "I was imported".getBytes());
        // Copies the host temporary file into FCFS at /importedfile.
        FCFS.importRec(tmpFile.toString(), "/importedfile");
        assertEquals("I was imported", FCFS.slurpS("/importedfile"));
        FCFS.rm("/importedfile");
        Files.deleteIfExists(tmpFile);

        // Export test
        FCFS.dump("I have been exported".getBytes(), "/filetoexport");
        final Path tmpFile2 = createTempFile();
        // The temporary file is deleted, so the export creates a path that does not exist yet.
        Files.delete(tmpFile2);
        FCFS.exportRec("/filetoexport", tmpFile2.toString());
        FCFS.rm("/filetoexport");
        Files.deleteIfExists(tmpFile2);
    }

    private static Path createTempFile() throws IOException {
        return Files.createTempFile(null, null);
    }

    public void testSerialize() throws Exception {

        // SET UP
        byte[] contents = randomBytes(5 * 1000);
        // Removes anything left from an earlier run before recreating the directory.
        FCFS.rm("/ser");
        FCFS.mkdir("/ser");
        FCFS.dump(contents, "/ser/orig.dat");

        // SERIALIZE
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] hash = FCFS.fcNamei("/ser/orig.dat");
        FCFS.serializeChunks(Collections.singletonList(hash), buf);

        ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
        FCFS.serializeEntityH(FCFS.fcNamei("/ser/orig.dat"), buf2);

        // DESERIALIZE
        FCFS.deserializeEntity("/ser", new ByteArrayInputStream(buf2.toByteArray()));
        // Deserialization puts the entity into /ser under the name 0.
        TestUtil.assertEquals(contents, FCFS.slurp("/ser/0"));
        FCFS.rm("/ser");
    }

    /**
     * Seeded with the time, so each run writes different random contents.
     */
    static Random rand = new Random(System.currentTimeMillis());

    static byte[] randomBytes(int n) {
        byte[] result = new byte[n];
        rand.nextBytes(result);
        return result;
    }

    public void testDeserializationProtocol() throws Exception {
        FCFS.rm("/ser2");
        FCFS.mkdir("/ser2");
        byte[] contents = randomBytes(15 * 1000);
        FCFS.dump(contents, "/ser2/orig.dat");

        FCFS.mkdir("/deser2");

        // The serializer writes into the pipe on its own thread while this thread reads from it,
        // so the pipe's bounded buffer cannot block both sides.
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        OutputStream devnull = new ByteArrayOutputStream();
        serializeBg(Collections.singletonList(FCFS.fcNamei("/ser2/orig.dat")), out);
        // Outgoing protocol bytes go to a discarded buffer. Each chunk request is answered by
        // serializing the requested hashes into the same pipe on another thread.
        FCFS.deserializationProtocol("/deser2", in, devnull,
            (hashes, stream) -> serializeBg(hashes, out));
        TestUtil.assertEquals(contents, FCFS.slurp("/deser2/0"));
        FCFS.rm("/deser2");
        FCFS.rm("/ser2");
    }

    public void serializeBg(List<byte[]> hashes, PipedOutputStream out) {
        // Starts an unjoined thread, so the test relies on the reading side to wait for the data.
        new Thread(() -> FCFS.serializeChunks(hashes, out)).start();
    }

    // This test is partially redundant with testSerialize
    public void testDeserializationLowLevel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FCFS.rm("/sourcefile1");
        FCFS.rm("/dest1");
        FCFS.dump("data".getBytes(), "/sourcefile1");
        byte[] hash = FCFS.fcNamei("/sourcefile1");
        FCFS.serializeChunks(Collections.singletonList(hash), out);
        FCFS.mkdir("/dest1");

        // The whole chunk stream is supplied up front, so a descriptor is expected.
        Object descriptor = FCFS.beginDeserialization("/dest1",
                new ByteArrayInputStream(out.toByteArray()));
        assertNotNull(descriptor);

        List<byte[]> remainder = FCFS.computeRemainder(descriptor);
        // All chunks arrived in the stream, so nothing remains to be fetched.
        assertTrue(remainder.isEmpty());

        // Finishing with success makes the entity readable as /dest1/0.
        FCFS.finishDeserialization(descriptor, true);
        assertEquals("data", FCFS.slurpS("/dest1/0"));

    }
}

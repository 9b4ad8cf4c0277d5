/*
 * Splits a file into fixed-size chunks, hashes each with a SHA-256 digest from the JavaHash pool,
 * and writes each chunk file the Lisp side asks for. It also rebuilds an entity's file by
 * appending its chunks to one output file. Both entry points are installed as Lisp functions on
 * one shared instance, whose pools of direct buffers and byte arrays cap how many files are
 * chunked at once. Chunk writes and reads run under the Lisp GC locks. In the normal GC state they
 * use the H chunk path; during an evacuation, writes go to the H3 path and reads wait, then use
 * the H2 path.
 */
package com.fensavio.platform.fcfs.impl.overrides;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil.lisputil.UnbufferedBinaryStream;
import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.JavaException;
import org.armedbear.lisp.JavaObject;
import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Pathname;
import org.armedbear.lisp.SimpleVector;
import org.armedbear.lisp.Stream;
import org.armedbear.lisp.Symbol;

public class FileToChunks {

    /**
     * Read once when the class loads, so the Lisp variable *CHUNK-SIZE* must already hold an
     * integer by then; later changes to it are not seen here.
     */
    static final int CHUNK_SIZE = (int) Lisp.fcfsSym("*CHUNK-SIZE*").getSymbolValue().javaInstance();

    /** maximum number of chunk buffers to keep handy */
    static final int POOLMAX = 8;

    /**
     * Pools of reusable read buffers and chunk arrays, filled to POOLMAX by the constructor;
     * take() blocks when a pool is empty, so at most POOLMAX fileToChunks calls run at once.
     */
    LinkedBlockingQueue<ByteBuffer> bufs = new LinkedBlockingQueue<>();
    LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();

    static final Symbol NOTE_OUTSTANDING_JAVA_WRITE = Lisp
            .fcfsSym("NOTE-OUTSTANDING-JAVA-WRITE");

    static Symbol REMOVE_OUTSTANDING_JAVA_WRITE = Lisp
            .fcfsSym("REMOVE-OUTSTANDING-JAVA-WRITE");

    static final Symbol CHUNK_PATH_NAME_H = Lisp.fcfsSym("CHUNK-PATH-NAME-H");

    static final Symbol CHUNK_PATH_NAME_H2 = Lisp.fcfsSym("CHUNK-PATH-NAME-H2");

    static final Symbol CHUNK_PATH_NAME_H3 = Lisp.fcfsSym("CHUNK-PATH-NAME-H3");

    static final Symbol wstate = Lisp.fcfsSym("CALL-W-GC-STATE-SHARED");

    static final Symbol wevac = Lisp.fcfsSym("CALL-W-GC-EVACUATE-SHARED");

    static final Symbol awaitEvac = Lisp.fcfsSym("GC-AWAIT-EVAC-END");

    static final Symbol gcEvacuating = Lisp.fcfsSym("GC-EVACUATING");

    static final Symbol gcStateNormalP =
            Lisp.fcfsSym("GC-STATE-NORMAL-P");

    static final Symbol CALL_WITH_LEAF_HASHES =
            Lisp.fcfsSym("CALL-WITH-LEAF-HASHES");

    static final Symbol PENDING_WRITE = Lisp.fcfsSym("PENDING-WRITE");

    static final Symbol WRITE_CHUNK_DATA =
            Lisp.fcfsSym("WRITE-CHUNK-DATA");

    /**
     * Creates one instance whose pools are shared by every call of both installed Lisp functions.
     */
    public static void initialize() {
        final FileToChunks f = new FileToChunks();
        Lisp.fcfsSym("FILE-TO-CHUNKS").setSymbolFunction(new Function() {
            @Override
            public LispObject execute(LispObject pathname) {
                return f.fileToChunks(pathname);
            }
        });
        Lisp.fcfsSym("EXPORT-ENTITY-FILE-H").setSymbolFunction(new Function() {
            @Override
            public LispObject execute(LispObject hash, LispObject physDest) {
                return f.exportEntityFileH(hash, physDest);
            }
        });
    }

    public FileToChunks() {
        for (int i = 0; i < POOLMAX; i++) {
            bufs.add(ByteBuffer.allocateDirect(CHUNK_SIZE));
            chunks.add(new byte[CHUNK_SIZE]);
        }
    }

    /**
     * Splits a file into chunks, hashing each and saving new ones.
     *
     * @return a list of the data size and a vector of the chunk hashes
     */
    public LispObject fileToChunks(LispObject pathname) {
        // The outer try turns an interrupted pool take or a failed open or close into a Lisp
        // error; the inner finally returns all three pooled objects whatever happens.
        try {
            try (FileInputStream in1 =
                    (FileInputStream) ((Pathname) Symbol.PATHNAME.execute(pathname))
                            .getInputStream()) {
                FileChannel in = in1.getChannel();
                ByteBuffer buf = bufs.take();
                byte[] chunkData = chunks.take();
                int chunkLen = 0;
                // Shares JavaHash's digest pool, so chunk hashing and the HASH Lisp function
                // compete for the same 32 digests.
                MessageDigest md = JavaHash.instance.pool.take();
                try {
                    long size = in.size();

                    // Rounds up so a partial last chunk counts: two chunks plus one byte gives 3,
                    // and an empty file gives 0, so the loop is skipped and the result is a zero
                    // size with an empty vector.
                    int nchunks = (int) Math.ceil((double) size / CHUNK_SIZE);

                    LispObject[] hashes = new LispObject[nchunks];
                    int i = 0;
                    for (long pos = 0; pos < size;) {
                        long end = Math.min(pos + CHUNK_SIZE, size);
                        assertTrue(pos < end);
                        // A positional read of up to one chunk that leaves the channel's own
                        // position alone; a short read fails the assertion, and its
                        // RuntimeException is caught below and returned as a Lisp error.
                        assertTrue(end - pos == in.read(buf, pos));
                        buf.flip();
                        buf.get(chunkData, 0, buf.limit());
                        // After get, position equals limit, which is the number of bytes read for
                        // this chunk.
                        chunkLen = buf.position();
                        // The first chunk skips the clearing because a pooled array starts all
                        // zero: new arrays are zero, and after a full pass the loop clears each
                        // tail and the finally block clears the used prefix. A later chunk can be
                        // shorter than the one before it and would otherwise keep that chunk's
                        // bytes past chunkLen.
                        if (i > 0) {
                            // Need to zero-fill unused bytes since we reuse our chunkData buffers!
                            for (int j = chunkLen; j < chunkData.length; j++) {
                                chunkData[j] = 0;
                            }
                        }
                        // digest() also resets md, so each chunk's hash covers only its own bytes.
                        md.update(chunkData, 0, chunkLen);
                        hashes[i] = LispUtil.byteArrayToLispVector(md.digest());

                        final LispObject hashvar = hashes[i];
                        // The whole zero-padded array goes to the Lisp side along with the length.
                        // Only a non-NIL answer makes this method write the chunk file itself, and
                        // the finally clause withdraws the note even if the write fails.
                        if (noteOutstandingJavaWrite(chunkData, chunkLen, hashvar)) {
                            try {
                                // Copies the bytes straight from the input channel rather than
                                // from chunkData, using the same pos..end range that was hashed.
                                saveChunkRobust(hashvar, in, pos, end);
                            } finally {
                                removeOutstandingJavaWrite(hashvar);
                            }
                        }

                        // Resets the buffer for the next positional read.
                        buf.clear();
                        pos = end;
                        i++;
                    }
                    // Result is a two-element list: the file size, then a vector with one hash
                    // vector per chunk in file order.
                    return org.armedbear.lisp.Lisp.list(LispInteger.getInstance(size),
                            new SimpleVector(hashes));
                } catch (Exception e) {
                    // Discards any partial update so the digest goes back to the pool clean.
                    md.reset();
                    buf.clear();
                    return error(e);
                } finally {
                    JavaHash.instance.pool.put(md);
                    // Clears the used prefix so the array re-enters the pool zeroed, ready for the
                    // next first chunk.
                    for (int j = 0; j < chunkLen; j++) {
                        chunkData[j] = 0;
                    }
                    chunks.put(chunkData);
                    bufs.put(buf);
                }

            }
        } catch (InterruptedException | IOException e) {
            return error(e);
        }
    }

    /**
     * The full array is passed along with len, which marks how much of it is chunk data; any
     * non-NIL result counts as true.
     */
    boolean noteOutstandingJavaWrite(byte[] data, int len, LispObject hash) {
        return NOTE_OUTSTANDING_JAVA_WRITE
                .execute(LispUtil.byteArrayToLispVector(data), LispInteger.getInstance(len),
                        hash) != org.armedbear.lisp.Lisp.NIL;
    }

    void removeOutstandingJavaWrite(LispObject hash) {
        REMOVE_OUTSTANDING_JAVA_WRITE.execute(hash);
    }

    /**
     * Writes the chunk straight to its H path with CREATE_NEW, so an existing file raises
     * FileAlreadyExistsException, which is ignored; unlike saveChunkRobust1 it takes no GC lock
     * and syncs nothing.
     */
    void saveChunkOrig(LispObject lispHash, FileChannel in, long pos, long end)
            throws IOException {
        try {
            Path p = chunkPathH(lispHash);
            SeekableByteChannel out = Files.newByteChannel(p,
                    EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
            assertTrue(end - pos == in.transferTo(pos, end - pos, out));
            out.close();
        } catch (FileAlreadyExistsException e) {
            // File exists and it doesn't matter that we tried to write it.
        }
    }

    /**
     * Robustly write a chunk file. Prevents torn writes (corruption) by writing a tmp file first
     * then renaming. Does nothing if the chunk file already exists.
     *
     * @param pathname the chunk file to write
     * @param in the channel to read the chunk data from
     * @param pos the start of the chunk data
     * @param end the end of the chunk data
     * @throws IOException if writing fails
     */
    void saveChunkRobust1(Pathname pathname, FileChannel in, long pos, long end) throws IOException {
        // The temporary file sits beside the chunk file with a -tmp suffix, so the rename stays
        // within one directory.
        final String chunkPathString = pathname.getNamestring();
        final Path chunkPath = path(chunkPathString);
        Path tmp = path(chunkPathString + "-tmp");
        File chunkFile = chunkPath.toFile();
        // Done already - no-op. Don't overwrite files
        if (chunkFile.exists())
            return;
        // CREATE with TRUNCATE_EXISTING reuses a leftover tmp file, and DSYNC makes each write
        // reach the device before the rename publishes the complete file under its final name. The
        // parent directory is then synced so the new entry is durable too.
        try (SeekableByteChannel tmpOut = Files.newByteChannel(tmp,
                EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE, StandardOpenOption.DSYNC))) {
            // transferTo reads from pos without moving the input channel's position, and the
            // assertion requires the whole chunk to be copied in one call.
            assertTrue(end - pos == in.transferTo(pos, end - pos, tmpOut));
        }
        // result ignored - could have happened from a conflicting successful save
        tmp.toFile().renameTo(chunkFile);

        // sync the directory
        Lisp.fcfsSym("OS-SYNC-DIR").execute(
                Pathname.makePathname(chunkPath.getParent().toFile()));
    }

    /**
     * Save the chunk-file, coordinating with the Garbage Collector.
     *
     * @param lispHash The hash of the chunk.
     * @param in The channel to read the chunk data from.
     * @param pos The start of the chunk data.
     * @param end The end of the chunk data.
     * @throws IOException If something goes wrong.
     */
    void saveChunkRobust(final LispObject lispHash, final FileChannel in, final long pos,
            final long end) throws IOException {
        // Hold the shared GC-state lock so that evacuation cannot start or end meanwhile.
        withLock(wstate, unused -> {
            // In the normal state the chunk goes to its H path; otherwise the evacuation lock is
            // taken as well, nested inside the state lock.
            if (gcStateNormalP()) {
                saveChunkRobust1(chunkPathNameH(lispHash), in, pos, end);
            } else {
                // Synchronize with the evacuation.
                withLock(wevac, unused2 -> {
                    // A hash that is currently being evacuated is not written here at all, and the
                    // method returns without error.
                    if (gcEvacuating.execute(lispHash) == org.armedbear.lisp.Lisp.NIL) {
                        // Not being evacuated: write to the H3 chunk path.
                        saveChunkRobust1(chunkPathNameH3(lispHash), in, pos, end);
                    }
                    return null;
                });
            }
            return null;
        });
    }

    private static boolean gcStateNormalP() {
        return gcStateNormalP.execute() != org.armedbear.lisp.Lisp.NIL;
    }

    /**
     * Runs f inside the Lisp lock function named by the symbol, wrapped as a no-argument Lisp
     * closure. f's result is wrapped as a JavaObject, and any exception from f, including an
     * IOException from a chunk write, becomes a Lisp error through error instead of reaching the
     * Java caller as an IOException.
     */
    private static LispObject withLock(Symbol withLock,
            ExceptionalFunction<Void, LispObject, ?> f) {
        return withLock.execute(new Function() {
            @Override
            public LispObject execute() {
                try {
                    return JavaObject.getInstance(f.apply(null));
                } catch (Exception e) {
                    return FileToChunks.error(e);
                }
            }
        });
    }

    /**
     * Resolves the hash's H pathname to a file-system Path through its namestring.
     */
    private Path chunkPathH(LispObject lispHash) {
        return path(chunkPathNamestring(lispHash));
    }

    private Path path(String namestring) {
        return FileSystems.getDefault().getPath(namestring);
    }

    private String chunkPathNamestring(LispObject lispHash) {
        return chunkPathNameH(lispHash).getNamestring();
    }

    /**
     * The Lisp side computes each of the three chunk paths from the hash; the cast fails if it
     * returns anything but a Pathname.
     */
    private Pathname chunkPathNameH(LispObject lispHash) {
        return (Pathname) CHUNK_PATH_NAME_H.execute(lispHash);
    }

    private Pathname chunkPathNameH2(LispObject lispHash) {
        return (Pathname) CHUNK_PATH_NAME_H2.execute(lispHash);
    }

    private Pathname chunkPathNameH3(LispObject lispHash) {
        return (Pathname) CHUNK_PATH_NAME_H3.execute(lispHash);
    }

    /**
     * Throws an unchecked exception, so a failure is caught by fileToChunks' catch (Exception) or,
     * inside a lock body, by withLock.
     */
    private void assertTrue(boolean b) {
        if (!b)
            throw new RuntimeException("assertion failed");
    }

    /**
     * CALL_WITH_LEAF_HASHES is called with a callback and the entity hash, and the callback
     * appends each chunk whose hash it receives. The FileChannel and the Lisp stream both wrap the
     * same FileOutputStream, so either source writes into the same file.
     */
    public LispObject exportEntityFileH(LispObject hash, LispObject physDest) {
        try {
            try (FileOutputStream out =
                    new FileOutputStream(((Pathname) Symbol.PATHNAME.execute(physDest))
                            .getNamestring())) {
                final FileChannel chan = out.getChannel();
                final Stream lispStream = new UnbufferedBinaryStream(out);
                return CALL_WITH_LEAF_HASHES.execute(new Function() {
                    @Override
                    public LispObject execute(LispObject hash) {
                        try {
                            // A chunk still waiting to be written is taken from its pending data;
                            // otherwise its bytes are copied from the chunk file on disk.
                            LispObject chunk = PENDING_WRITE.execute(hash);
                            if (chunk != org.armedbear.lisp.Lisp.NIL)
                                WRITE_CHUNK_DATA.execute(chunk, lispStream);
                            else
                                FileToChunks.this.transferChunk(hash, chan);
                            return org.armedbear.lisp.Lisp.NIL;
                        } catch (IOException e) {
                            return FileToChunks.error(e);
                        }
                    }
                }, hash);
            }
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * Takes the same two GC locks in the same order as saveChunkRobust; an IOException from the
     * copy surfaces as a Lisp error through withLock.
     */
    void transferChunk(LispObject hash, FileChannel out) throws IOException {
        withLock(wstate, unused -> {
            if (gcStateNormalP())
                transferChunk1(chunkPathNameH(hash), out);
            else
                withLock(wevac, unused2 -> {
                    // Wait for the evacuation to end, then read from the H2 chunk path.
                    awaitEvac.execute(hash);
                    transferChunk1(chunkPathNameH2(hash), out);
                    return null;
                });
            return null;
        });
    }

    /**
     * Appends the whole chunk file at out's current position; transferTo advances out, and the
     * second assertion checks it moved by exactly the file size, e.g. from 100 to 100 plus the
     * size.
     */
    void transferChunk1(Pathname pathname, FileChannel out) throws IOException {
        try (FileInputStream in1 = new FileInputStream(pathname.getNamestring())) {
            FileChannel in = in1.getChannel();
            long pos = out.position();
            assertTrue(in.size() == in.transferTo(0, in.size(), out));
            assertTrue(pos + in.size() == out.position());
        }
    }

    /**
     * Wraps any Throwable in a JavaException and passes it to ABCL's error, whose result is
     * returned.
     */
    private static LispObject error(Throwable e) {
        return org.armedbear.lisp.Lisp.error(new JavaException(e));
    }

}

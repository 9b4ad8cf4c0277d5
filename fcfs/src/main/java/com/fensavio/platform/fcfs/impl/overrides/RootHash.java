/*
 * Keeps the file system's root hash in a buffered variable that a flush daemon writes to the
 * hashes table after a delay, and reads the stored value back from that table. The installed Lisp
 * functions save the root hash, read the stored value and force a synchronous flush. Each flush
 * first syncs the background write queue and then stores the hash under the key "/".
 */
package com.fensavio.platform.fcfs.impl.overrides;

import com.fensavio.platform.fcdata.BufferedVar;
import com.fensavio.platform.fcdata.Data;
import com.fensavio.platform.fcdata.FlushDaemon;
import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.LispUtil;

import java.util.Map;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;

public class RootHash {

    /**
     * Delay passed to FlushDaemon for the buffered root hash: thirty seconds.
     */
    private static final long FLUSH_DELAY_MS = 30_000;

    private static RootHash instance = new RootHash();

    public static void initialize() {
        Lisp.fcfsSym("SAVE-ROOT-HASH").setSymbolFunction(new Function() {
            @Override
            public LispObject execute(LispObject hash, LispObject diskDir) {

                return instance.saveRootHash(hash, diskDir);
            }
        });

        Lisp.fcfsSym("ROOTDIR-NAME-REAL").setSymbolFunction(new Function() {
            @Override
            public LispObject execute() {
                return instance.rootdirNameReal();
            }

        });

        Lisp.fcfsSym("FCFS-SYNC").setSymbolFunction(new Function() {
            @Override
            public LispObject execute() {
                RootHash.sync();
                return org.armedbear.lisp.Lisp.NIL;
            }
        });

        // Runs last, after the three functions above are installed.
        Lisp.fcfsSym("ROOTDIR-NAME").execute();
    }

    /**
     * Starts as null; every flush goes through flushRootHash.
     */
    private BufferedVar<byte[]> rootHash =
            new BufferedVar<>(null, val -> flushRootHash(val));

    // the root hash is always stored under the same key
    private Map<String, byte[]> dbTable = Data.getDatabase().getTable("hashes", s -> s, s -> s,
            b -> b, b -> b);

    private RootHash() {
        FlushDaemon.instance.register(rootHash, FLUSH_DELAY_MS);
    }

    /**
     * Only records the new value; the database write happens later through the daemon or sync, and
     * diskDir is ignored.
     */
    public LispObject saveRootHash(LispObject hash, @SuppressWarnings("unused") LispObject diskDir) {
        rootHash.set(LispUtil.lispByteVectorToByteArray(hash));
        return org.armedbear.lisp.Lisp.NIL;
    }

    /**
     * Synchronously flush any pending write of the root hash.
     */
    public static void sync() {
        instance.rootHash.flush();
    }

    /**
     * Syncs the background write queue before storing the root hash, so the stored hash is never
     * written ahead of those queued writes.
     */
    private void flushRootHash(byte[] val) {
        syncChunks();
        flushRootHash1(val);
    }

    /**
     * Sync the background write queue.
     */
    private void syncChunks() {
        Lisp.fcfsSym("SYNC-BG-WRITE").execute();
    }

    private void flushRootHash1(byte[] val) {
        dbTable.put("/", val);
    }

    /**
     * Reads the database, not the buffered value, so a hash that was saved but not yet flushed is
     * not returned; NIL when nothing has been stored.
     */
    public LispObject rootdirNameReal() {
        byte[] val = dbTable.get("/");
        return val == null ? org.armedbear.lisp.Lisp.NIL : LispUtil.byteArrayToLispVector(val);
    }
}

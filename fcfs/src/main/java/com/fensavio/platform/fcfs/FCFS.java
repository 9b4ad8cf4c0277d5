/*
 * Exposes a file system implemented in Lisp, reached through the org.armedbear.lisp API, as static
 * Java methods. Each operation looks up a named symbol with Lisp.fcfsSym and executes it. Path
 * arguments first go through RESOLVE-PATH, and Lisp results are converted to Java values. Loading
 * the class runs a one-time start-up: it moves aside a data directory left by an unfinished
 * earlier start. It then joins a background task through a two-party barrier, installs overrides,
 * ensures a default file system, starts a GC daemon and finally writes the marker file. Reads of
 * hashes, headers or meta variables that go through gclock hold the shared GC lock, and the
 * network operations load their Lisp bundles on first use.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcdata.Data;
import com.fensavio.platform.fcdata.DataInit;
import com.fensavio.platform.fcfs.impl.FCFSInit1;
import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcfs.impl.PathSpec;
import com.fensavio.platform.fcfs.impl.WrappedException;
import com.fensavio.platform.fcfs.impl.overrides.FileToChunks;
import com.fensavio.platform.fcfs.impl.overrides.JavaHash;
import com.fensavio.platform.fcfs.impl.overrides.RootHash;
import com.fensavio.platform.fcfs.impl.overrides.Sync;
import com.fensavio.platform.fcutil.lisputil.LispModule;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil.util.Time;
import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.armedbear.lisp.JavaObject;
import org.armedbear.lisp.LispInteger;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Pathname;
import org.armedbear.lisp.SimpleString;
import org.armedbear.lisp.Symbol;

import static com.fensavio.platform.fcfs.impl.FCFSInit1.chunksDir;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.byteArrayToLispVector;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.javaToLispList;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.lispByteVectorToByteArray;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.lispToJavaList;
import static com.fensavio.platform.fcutil.lisputil.LispUtil.makeLispStream;
import static java.lang.Math.abs;
import static java.lang.String.format;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.armedbear.lisp.Lisp.NIL;

/**
 * Interface to FCFS. Paths are passed in either as strings, for example {@code /foo/bar/file1}, or as
 * {@link PathSpec}s; strings are coerced to {@link PathSpec}s and resolved by FCFS relative to the spec's current
 * working directory.
 */
public class FCFS {
    /**
     * Marks that FCFS initialization completed. If this marker file is missing while {@link Data#getPath()} exists,
     * the earlier initialization is assumed to be partial, and that directory is moved aside to a backup before
     * initializing again.
     */
    private static final Path markerFile = Data.getPath().resolve("version.txt");

    /**
     * Declared above the static block, so it is already set when that block reaches uniqueId; it
     * is used only to name backup directories.
     */
    private static final Random rand = new Random(System.currentTimeMillis());

    static {
        // The order matters: a leftover directory is renamed before anything is created, and the
        // marker is written last. The marker therefore exists only if every earlier step returned
        // without throwing. An exception here escapes the static initializer, so the class fails
        // to load.
        prtMS("FCFS initialization", () -> {
            removePriorPartialInitialization();
            // The two parties are the background task that receives the barrier through
            // FCFSInit1.initBG and init2, which awaits it.
            int nTasks = 2;
            CyclicBarrier fcfsBarrier = new CyclicBarrier(nTasks);
            FCFSInit1.initBG(fcfsBarrier);
            DataInit.asInitThread(() -> init2(fcfsBarrier));
            // Marks data initialization as complete only after DataInit.asInitThread has returned.
            DataInit.markInitialized();
            prtMS("version file", FCFS::ensureInitializationMarkerFile);
        });
    }

    /**
     * With the marker present, nothing happens. Without it, an existing data directory is renamed
     * to a sibling such as fc_12345.bak, so that start-up begins from a fresh directory.
     */
    private static void removePriorPartialInitialization() {
        if (markerFile.toFile().exists()) return;
        Path fcfsPath = Data.getPath();
        if (fcfsPath.toFile().exists())
            fcfsPath.toFile().renameTo(fcfsPath.getParent().resolve("fc_" + uniqueId() + ".bak").toFile());
    }

    /**
     * Supplies the random number used in the backup directory name.
     */
    private static long uniqueId() {
        return abs(rand.nextLong());
    }

    /**
     * CREATE_NEW throws if the file already exists, so the existence check avoids that in the
     * usual case. The IOException is rethrown unchecked, which fails class initialization.
     */
    private static void ensureInitializationMarkerFile() {
        if (markerFile.toFile().exists()) return;
        try {
            // The file is left empty; force(false) pushes it to storage without forcing metadata
            // updates.
            try (FileChannel c = FileChannel.open(markerFile, CREATE_NEW, WRITE)) {
                c.force(false);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The symbol lookup runs before the barrier, so it overlaps with the other party's work.
     * Everything after the barrier runs only once both parties have reached it.
     */
    private static void init2(CyclicBarrier fcfsBarrier) {
        prtMS("init2", () -> {
            prtMS("init2: fcfsSym(NIL)", () -> Lisp.fcfsSym("NIL"));
            try {
                // An interrupt or a broken barrier becomes a RuntimeException, which aborts the
                // remaining start-up steps.
                fcfsBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                throw new RuntimeException(e);
            }
            // Overrides are installed before the default file system is ensured and before the GC
            // daemon starts.
            installOverrides();
            ensureDefaultFileSystem();
            initGC();
        });
    }

    private static void installOverrides() {
        // The chunks directory is set before any override is initialized.
        setChunksDir();
        JavaHash.initialize();
        FileToChunks.initialize();
        prtMS("roothash.initialize()", () -> RootHash.initialize());
        Sync.initialize();
    }

    private static void setChunksDir() {
        // Passes FCFSInit1's chunks directory to Lisp as a directory pathname.
        Lisp.fcfsSym("SET-CHUNKS-DIR").execute(Pathname.getDirectoryPathname(chunksDir.toFile()));
    }

    public static void stopfs() {
        Lisp.fcfsSym("STOPFS").execute();
    }

    private static void ensureDefaultFileSystem() {
        prtMS("ensureDefaultFileSystem", () -> Lisp.fcfsSym("ENSURE-DEFAULT-FILE-SYSTEM").execute());
    }

    /**
     * Read and written only inside the synchronized ensureFCFSNetLoaded.
     */
    private static boolean fcfsNetLoaded = false;

    private static void initGC() {
        Lisp.fcfsSym("INIT-GC-STATE").execute();
        // Passes gcDelaySeconds, 900, as a Lisp integer. Because gcDelaySeconds is a compile-time
        // constant it holds 900 here, even though it is declared below the static block that leads
        // to this call.
        Lisp.fcfsSym("START-GC-DAEMON").execute(LispInteger.getInstance(gcDelaySeconds));
    }

    private static final int gcDelaySeconds = 15 * 60;

    private static void prtMS(String s, Runnable r) {
        Time.printMillisecondsToRun(s, r);
    }

    /**
     * Runs MKFCFS with the physical directory as a Lisp string; the overload below runs it with no
     * argument.
     */
    public static void mkfcfs(String physicalDir) {
        Lisp.fcfsSym("MKFCFS").execute(new SimpleString(physicalDir));
    }

    public static void setFileSystem(Path physicalDir) {
        // Sets the Lisp variable *VOLUME-DIR* to the given directory, so the path is pointed at
        // rather than created.
        setDirVar("*VOLUME-DIR*", physicalDir);
    }

    private static void setDirVar(String var, Path physicalDir) {
        // Example: "/data/vol" gives (setf FCFS::*VOLUME-DIR* #p"/data/vol/"). The trailing slash
        // makes it a directory pathname. Backslashes and double quotes are escaped for the Lisp
        // string.
        Lisp.eval(format("(setf FCFS::%s #p\"%s/\")", var,
                physicalDir.toString().replace("\\", "\\\\").replace("\"", "\\\"")));
    }

    public static void mkfcfs() {
        Lisp.fcfsSym("MKFCFS").execute();
    }

    /**
     * Holds the shared GC lock and calls {@code callback} with the meta variables of the entity at {@code path}.
     *
     * @param callback receives the entity's meta variables; see {@link UserVars}
     */
    public static <R, E extends Exception> R callForIOOnMetaVars(ExceptionalFunction<UserVars, R, E> callback,
            Object path) throws E {
        // The shared GC lock is held for the whole Lisp call, including the callback; the Lisp
        // object passed to the callback is wrapped in a UserVars.
        return gclock((v) ->
                callIOFn("CALL/IO/META-VARS", callback, path, (o) -> new UserVars(o)));
    }

    /**
     * Returns the callback's result through Lisp unchanged. Errors and runtime exceptions pass
     * through as they are. Checked exceptions travel through the Lisp code inside a
     * WrappedException and are thrown again as E.
     */
    @SuppressWarnings({"NullableProblems", "unchecked"})
    private static <T, R, E extends Exception> R callIOFn(String fn, ExceptionalFunction<T, R, E> callback, Object path,
            Function<LispObject, T> adapt) throws E {
        try {
            org.armedbear.lisp.Function f = new org.armedbear.lisp.Function() {
                public LispObject execute(LispObject o) {
                    try {
                        // The callback's value, null included, is boxed in a JavaObject so that it
                        // can be returned as a Lisp value.
                        return new JavaObject(callback.apply(adapt.apply(o)));
                    } catch (Throwable t) {
                        if (t instanceof Error) throw (Error) t;
                        if (t instanceof RuntimeException) throw (RuntimeException) t;
                        throw new WrappedException(t);
                    }
                }
            };
            // The cast expects the Lisp function to return the JavaObject made by the callback;
            // its wrapped object is the result.
            return (R) ((JavaObject) Lisp.fcfsSym(fn).execute(f, resolvePath(path))).getObject();
        } catch (WrappedException w) {
            // E is erased at run time, so this cast does no check; the unwrapped exception is
            // thrown as it is.
            throw (E) w.unwrap();
        }
    }

    public static FCStream openForIO(Object path) {
        return open("OPEN/IO", path);
    }

    public static FCStream openForOutput(Object path) {
        return open("OPEN/OUTPUT", path);
    }

    private static FCStream open(String fn, Object path) {
        // The Lisp stream returned by the open function is wrapped in an FCStream.
        return new FCStream(Lisp.fcfsSym(fn).execute(resolvePath(path)));
    }

    public static List<String> ls(Object dirpath) {
        // Converts the Lisp list of entries into a Java list.
        return lispToJavaList(Lisp.fcfsSym("LS").execute(resolvePath(dirpath)));
    }

    public static void mkdir(Object path) {
        Lisp.fcfsSym("MKDIR").execute(resolvePath(path));
    }

    public static void rm(Object path) {
        Lisp.fcfsSym("RM").execute(resolvePath(path));
    }

    /**
     * Get the hash of the file/directory represented by {@code path}.
     *
     * @param path of an entity
     * @return the hash, or null if there is none
     */
    public static byte[] fcNamei(Object path) {
        // Unlike sizeDedupPath and loadHeaderAtPath, this lookup does not take the GC lock.
        LispObject hash = fcNamei1(path);
        // NIL means no hash, so null is returned.
        return hash.equals(NIL) ? null : lispByteVectorToByteArray(hash);
    }

    private static LispObject fcNamei1(Object path) {
        return Lisp.fcfsSym("FC-NAMEI").execute(resolvePath(path));
    }

    /** The same as {@link #fcNamei(Object)} but returns a hex string, or null if there is no hash. */
    public static String fcNameiHex(Object path) {
        LispObject h = Lisp.fcfsSym("FC-NAMEI-HEX").execute(resolvePath(path));
        // A non-NIL result is a Lisp string, and javaInstance yields its Java String.
        return h.equals(NIL) ? null : (String) h.javaInstance();
    }

    /** Copies the contents of {@code srcpath} to {@code destpath} */
    public static void cp(Object srcpath, Object destpath) {
        Lisp.fcfsSym("CP").execute(resolvePath(srcpath), resolvePath(destpath));
    }

    public static void cpH(byte[] hash, Object destpath) {
        // The hash is converted to a Lisp byte vector and copied to the resolved destination.
        Lisp.fcfsSym("CP-H").execute(byteArrayToLispVector(hash), resolvePath(destpath));
    }

    public static String slurpS(Object path) {
        return (String) Lisp.fcfsSym("SLURP-S").execute(resolvePath(path)).javaInstance();
    }

    public static void dumpS(String s, Object path) {
        Lisp.fcfsSym("DUMP-S").execute(new SimpleString(s), resolvePath(path));
    }

    public static long sizeDedupPath(Object path) {
        // The hash lookup and the size computation both run while the shared GC lock is held.
        return gclock(v -> ((LispInteger) Lisp.fcfsSym("SIZE-DEDUP").execute(fcNamei1(path))).longValue());
    }

    /**
     * Load the header associated with the path {@code path}.
     */
    public static Header loadHeaderAtPath(Object path) {
        return gclock((v) ->
                new Header(Lisp.fcfsSym("LOAD-HEADER").execute(fcNamei1(path))));
    }

    private static LispObject resolvePath(Object spec) {
        // Any argument that is not a PathSpec must be a String, or the cast throws
        // ClassCastException.
        return resolvePath(spec instanceof PathSpec ? (PathSpec) spec : new PathSpec((String) spec));
    }

    public static LispObject resolvePath(PathSpec p) {
        // Passes the path text together with the spec's working directory, which resolves relative
        // strings such as "dir1" against it.
        return Lisp.fcfsSym("RESOLVE-PATH").execute(new SimpleString(p.pathString()), p.cwd());
    }

    public static String printPath(LispObject components) {
        return (String) Lisp.fcfsSym("PRINT-PATH").execute(components).javaInstance();
    }

    public static void importRec(String phys, Object dest) {
        Lisp.fcfsSym("IMPORT-REC").execute(new SimpleString(phys), resolvePath(dest));
    }

    public static void exportRec(Object entity, String physDest) {
        Lisp.fcfsSym("EXPORT-REC").execute(resolvePath(entity), new SimpleString(physDest));
    }

    /**
     * Being synchronized, concurrent first callers load the bundles only once. The flag is set
     * only after both loads return, so if a load fails, the next call tries both again.
     */
    private static synchronized void ensureFCFSNetLoaded() {
        if (fcfsNetLoaded) return;
        LispModule.loadBundle("usocket--system", "COMMON-LISP");
        LispModule.loadBundle("fcfs-net--system", "COMMON-LISP");
        fcfsNetLoaded = true;
    }

    // Net operations load the network bundles on first use:

    public static void netSend(Object path, InputStream in, OutputStream out) {
        ensureFCFSNetLoaded();
        // The Lisp side reads from in and writes to out through one two-way stream.
        Lisp.fcfsSym("NET-SEND").execute(resolvePath(path), twoWay(in, out));
    }

    public static void netReceive(Object dirpath, String name, InputStream in, OutputStream out) {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("NET-RECEIVE").execute(resolvePath(dirpath), new SimpleString(name), twoWay(in, out));
    }

    public static void startServer(String host, int port) {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("START-SERVER").execute(new SimpleString(host), LispInteger.getInstance(port));
    }

    public static void stopServer() {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("STOP-SERVER").execute();
    }

    public static void connect(String host, int port) {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("CONNECT").execute(new SimpleString(host), LispInteger.getInstance(port));
    }

    public static void disconnect() {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("DISCONNECT").execute();
    }

    public static void treeGetHashes(List<byte[]> hashes, Object localDir) {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("TREE-GET-HASHES")
                .execute(javaToLispList(hashes, LispUtil::byteArrayToLispVector), resolvePath(localDir));
    }

    public static void treeGetFullHash(byte[] hash, Object localDir) {
        ensureFCFSNetLoaded();
        Lisp.fcfsSym("TREE-GET-FULL-HASH").execute(byteArrayToLispVector(hash), resolvePath(localDir));
    }

    /**
     * Adapts the Java stream to a Lisp stream and sends each hash as a Lisp byte vector.
     */
    public static void serializeChunks(List<byte[]> hashes, OutputStream out) { serializeChunks(hashes, makeLispStream(out)); }

    private static void serializeChunks(List<byte[]> hashes, LispObject lispStream) {
        Lisp.fcfsSym("SERIALIZE-CHUNKS")
                .execute(javaToLispList(hashes, LispUtil::byteArrayToLispVector), lispStream);
    }

    /**
     * Serialize the entity with hash {@code hash} to {@code out}. Example:
     * <pre>byte[] h = FCFS.fcNamei("...");
     * ByteArrayOutputStream buf = new ByteArrayOutputStream();
     * FCFS.serializeEntityH(h, buf);
     * FCFS.deserializeEntity(destDir, new ByteArrayInputStream(buf.toByteArray()));</pre>
     */
    public static void serializeEntityH(byte[] hash, OutputStream out) {
        Lisp.fcfsSym("SERIALIZE-ENTITY-H").execute(byteArrayToLispVector(hash), makeLispStream(out));
    }

    /**
     * Deserialize an entity read from {@code in} into {@code destDir}.
     *
     * @param destDir FCFS path string or {@link PathSpec} of the destination directory
     * @param in      data written by {@link #serializeEntityH(byte[], OutputStream)}
     */
    public static void deserializeEntity(Object destDir, InputStream in) { deserializeEntity(destDir, makeLispStream(in)); }

    private static void deserializeEntity(Object destDir, LispObject lispStream) {
        Lisp.fcfsSym("DESERIALIZE-ENTITY").execute(resolvePath(destDir), lispStream);
    }

    public static void deserializationProtocol(Object dir, InputStream in, OutputStream out,
            BiConsumer<List<byte[]>, OutputStream> requestFn) {
        // The Lisp protocol reads and writes through the two-way stream and calls the function
        // below when it needs more chunks.
        Lisp.fcfsSym("DESERIALIZATION-PROTOCOL")
                .execute(resolvePath(dir), twoWay(in, out), new org.armedbear.lisp.Function() {
                    public LispObject execute(LispObject hashes, LispObject ignored) {
                        // The second argument from Lisp is ignored; requestFn receives the
                        // requested hashes and the caller's own out stream.
                        requestFn.accept(lispToJavaList(hashes, LispUtil::lispByteVectorToByteArray), out);
                        return NIL;
                    }
                });
    }

    private static LispObject twoWay(InputStream in, OutputStream out) {
        // The resulting Lisp stream takes input from in and sends output to out.
        return Symbol.MAKE_TWO_WAY_STREAM.execute(makeLispStream(in), makeLispStream(out));
    }

    /**
     * Deserialize chunks from {@code stream} for {@code descriptor} and pin them.
     *
     * @return the resulting chunk hashes
     */
    public static List<byte[]> deserializeAndPinChunks(Object descriptor, InputStream stream) {
        // The descriptor must be the Lisp object returned by beginDeserialization, or the cast
        // fails.
        return lispToJavaList(Lisp.fcfsSym("DESERIALIZE-CHUNKS").execute(
                (LispObject) descriptor, makeLispStream(stream)), LispUtil::lispByteVectorToByteArray);
    }

    public static Object beginDeserialization(Object destDir, InputStream stream) {
        LispObject desc =
                Lisp.fcfsSym("BEGIN-DESERIALIZATION").execute(resolvePath(destDir), makeLispStream(stream));
        // NIL becomes null, which tells the caller there is nothing to deserialize.
        return desc.equals(NIL) ? null : desc;
    }

    public static List<byte[]> computeRemainder(Object descriptor) {
        // Returns the hashes the Lisp side still lacks for this descriptor, each as a Java byte
        // array.
        return lispToJavaList(Lisp.fcfsSym("COMPUTE-REMAINDER").execute(
                (LispObject) descriptor), LispUtil::lispByteVectorToByteArray);
    }

    public static void finishDeserialization(Object descriptor, boolean success) {
        // Maps the Java boolean to Lisp T or NIL.
        Lisp.fcfsSym("FINISH-DESERIALIZATION").execute(
                (LispObject) descriptor, success ? org.armedbear.lisp.Lisp.T : NIL);
    }

    // FCFS FILE OPS
    public static byte[] slurp(Object pathname) throws IOException {
        try (FCStream s = openForIO(pathname)) {
            // The buffer is sized to the stream length, and the input is read until it is full.
            byte[] result = new byte[(int) s.length()];
            // If the input ends before the buffer is full, the remaining bytes stay zero.
            s.getIn().readNBytes(result, 0, result.length);
            return result;
        }
    }

    public static void dump(byte[] bytes, Object pathname) throws IOException {
        try (FCStream s = openForOutput(pathname)) {
            // Closing the stream at the end of the try block ends the write.
            s.getOut().write(bytes);
        }
    }

    public static void sync() {
        // Delegates to RootHash.sync.
        RootHash.sync();
    }

    /**
     * Returns one record per entry of the Merkle path from {@code entity} to {@code ancestor}, each holding two byte
     * arrays followed by a further value, as given by FCFS.
     */
    public static List<Object[]> merklePath(Object entity, Object ancestor) {
        // Each Lisp record is a list whose first two elements are byte vectors; its third element
        // is returned as its Java instance.
        return lispToJavaList(Lisp.fcfsSym("MERKLE-PATH").execute(resolvePath(entity), resolvePath(ancestor)),
                (chunkRecord) -> new Object[]{
                        lispByteVectorToByteArray(chunkRecord.car()),
                        lispByteVectorToByteArray(chunkRecord.cadr()),
                        chunkRecord.caddr().javaInstance()
                });
    }

    // Passes each chunk of the entity at {@code path} to {@code callback}.
    public static void callWithChunks(Consumer<byte[]> callback, Object path, boolean deep) {
        // The deep flag reaches Lisp as T or NIL. Each chunk is converted to a Java array before
        // the callback sees it.
        Lisp.fcfsSym("CALL/CHUNKS").execute(new org.armedbear.lisp.Function() {
            public LispObject execute(LispObject bytes) {
                callback.accept(lispByteVectorToByteArray(bytes));
                return NIL;
            }
        }, resolvePath(path), deep ? org.armedbear.lisp.Lisp.T : NIL);
    }


    /**
     * These fields are assigned after the static block runs, so gclock must not be reached during
     * that block, or they would still be null.
     */
    private static final Symbol acq = Lisp.fcfsSym("ACQUIRE-GC-SHARED");
    private static final Symbol rel = Lisp.fcfsSym("RELEASE-GC-SHARED");

    /**
     * The lock is acquired outside the try, so release runs only after a successful acquire, and
     * it runs even if f throws. f receives null because its input type is Void.
     */
    private static <T, E extends Exception> T gclock(ExceptionalFunction<Void, T, E> f) throws E {
        acq.execute();
        try {
            return f.apply(null);
        } finally {
            rel.execute();
        }
    }
}

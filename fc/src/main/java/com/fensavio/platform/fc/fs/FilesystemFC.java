/*
 * Abstract base for a fast-copyable virtual filesystem: an Observable that declares the file,
 * directory, chunk, Merkle-path and network operations its implementations provide. The factory
 * methods first build a raw instance, which is a proxy, an implementation with a basis ID, or an
 * implementation filled from serialized bytes. Each then passes that instance through superfast,
 * which places it in a holder wrapped by a copy-on-write layer, so these factories hand callers
 * the wrapper.
 */
package com.fensavio.platform.fc.fs;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.FastCopyable;
import com.fensavio.platform.fc.fs.impl.FilesystemFCCoW;
import com.fensavio.platform.fc.fs.impl.FilesystemFCHolder;
import com.fensavio.platform.fc.fs.impl.FilesystemFCImpl;
import com.fensavio.platform.fc.fs.impl.FilesystemFCProxy;
import com.fensavio.platform.fcfs.FCFS;
import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcfs.Header;
import com.fensavio.platform.fcfs.UserVars;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil2.ExceptionalFunction;
import com.fensavio.platform.reflect.ReflectUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Observable;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.armedbear.lisp.SimpleString;

/**
 * A virtual filesystem which can be fast copied.
 *
 * Instances handed out by the factory methods are wrapped in a copy-on-write layer.
 */
public abstract class FilesystemFC extends Observable implements FastCopyable {
	// Load the implementation class in the background.
	static {
		// Runs in the static initializer, so loading of the implementation class starts in the
		// background as soon as this class initializes, before any factory is called.
		ReflectUtil.loadClassBG(FilesystemFCImpl.class);
	}

	public FilesystemFC() {
		super();
	}

	/**
	 * Starts from a proxy rather than the implementation itself, whereas _oldInstance builds the
	 * implementation directly from a basis ID.
	 */
	public static FilesystemFC newInstance() {
		return superfast(new FilesystemFCProxy());
	}

	public static FilesystemFC _oldInstance(long basisID) {
		return superfast(new FilesystemFCImpl(basisID));
	}

	/**
	 * Every factory in this class routes through here, so the holder and the copy-on-write layer
	 * are added in one place.
	 */
	static FilesystemFC superfast(FilesystemFC rawType) {
		return new FilesystemFCCoW(new FilesystemFCHolder(rawType));
	}

	public abstract long _getId();

	@Override
	public abstract FilesystemFC copy();

	@Override
	public abstract void copyTo(FCDataOutputStream outStream);

	@Override
	public abstract void copyFrom(FCDataInputStream inStream);

	public abstract void delete();

	public abstract <R,E extends Exception> R callForIOOnMetaVars(ExceptionalFunction<UserVars,R,E> callback, String path)
			throws E;

	public abstract FCStream openForIO(String path);

	public abstract FCStream openForOutput(String path);

	public abstract List<String> ls(String path);

	public abstract void mkdir(String path);

	public abstract void rm(String path);

	public abstract byte[] fcNamei(String path);

	public abstract String fcNameiHex(String path);

	public abstract void cp(String srcpath, String destpath);

	public abstract String slurpS(String path);

	public abstract void dumpS(String string, String path);

	public abstract long sizeDedup(String path);

	public abstract Header loadHeader(String path);

	public abstract void importRec(String phys, String dest);

	public abstract void exportRec(String entity, String physDest);

	/**
	 * Chunk-hash and entity-hash serialization are static and hand the caller's stream to FCFS, so
	 * they need no filesystem instance.
	 */
	public static void serializeChunks(List<byte[]> hashes, OutputStream outStream) {
		FCFS.serializeChunks(hashes,outStream);
	}

	public static void serializeEntityH(byte[] entityH, OutputStream outStream) {
		FCFS.serializeEntityH(entityH,outStream);
	}

	public abstract void deserializeEntity(String destDir, InputStream in);

	public abstract void deserializationProtocol(String dir, InputStream in, OutputStream out, BiFunction<List<byte[]>,OutputStream,Void> requestFn);

	public static List<byte[]> deserializeAndPinChunks(Object ctx, InputStream stream) {
		return FCFS.deserializeAndPinChunks(ctx,stream);
	}

	public abstract Object beginDeserialization(String destDir, InputStream stream);

	public static List<byte[]> computeRemainder(Object ctx) {
		return FCFS.computeRemainder(ctx);
	}

	public abstract void finishDeserialization(Object ctx, boolean ok);

	public abstract byte[] slurp(String pathname) throws IOException;

	public abstract void dump(byte[] bytes, String pathname) throws IOException;

	public abstract byte[] serialize() throws IOException;

	/**
	 * Fills a fresh implementation instance from the bytes through copyFrom on a buffered stream,
	 * then wraps it like the other factories, so the result is the copy-on-write wrapper rather
	 * than the implementation.
	 */
	public static FilesystemFC deserialize(byte[] bytes) {
		FilesystemFCImpl fs = new FilesystemFCImpl();
		fs.copyFrom(new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes))));
		return superfast(fs);
	}

	/**
	 * A static call into FCFS, so it acts through FCFS rather than on any one filesystem instance.
	 */
	public static void sync() {
		FCFS.sync();
	}

	/**
	 * Turns each path element into a Lisp SimpleString and builds a Lisp list from them, because
	 * FCFS formats paths given as Lisp lists.
	 */
	public static String printPath(List<String> path) {
		return FCFS.printPath(LispUtil.javaToLispList(path, SimpleString::new));
	}

	public abstract List<String> resolvePath(String path);

	public abstract void ensureDirectoriesExist(String path);

	public abstract String parentDir(String pathname);

	public abstract boolean isFile(String pathname);

	public abstract boolean isDir(String pathname);

	public abstract List<Object[]> merklePath(String entity, String ancestor);

	public abstract void callWithChunks(Consumer<byte[]> callback, String path, boolean deep);

	public abstract void netSend(String path, InputStream in, OutputStream out);

	public abstract void netReceive(String dir, String name, InputStream in, OutputStream out);

	public abstract void remoteGetHashes(String host, int port, List<byte[]> hashes, String dir);

	public abstract void remoteGetFullHash(String host, int port, byte[] hash, String dir);
}

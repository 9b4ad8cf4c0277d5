/*
 * Keeps one filesystem as a top-level directory of the global FCFS store, named by a numeric id,
 * and maps every caller path into it by prefixing that name. Ids come from a static counter that
 * starts one past the largest numeric top-level entry present when the class loads. A read-write
 * lock guards a validity flag: most operations run under the read lock and throw
 * IllegalStateException after delete(), which takes the write lock, clears the flag and removes
 * the directory. Copies duplicate the whole directory under a freshly allocated id.
 */
package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.FCFS;
import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcfs.Header;
import com.fensavio.platform.fcfs.RW2;
import com.fensavio.platform.fcfs.UserVars;
import com.fensavio.platform.fcfs.impl.PathSpec;
import com.fensavio.platform.fcutil.lisputil.LispUtil;
import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.armedbear.lisp.Cons;
import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

public class FilesystemFCImpl extends FilesystemFC {
	/**
	 * Example: top-level entries "3", "17" and "tmp" give a maximum of 17, so the first new id is
	 * 18; with no numeric entries the maximum is -1 and ids start at 0.
	 */
	private static long nextFS = 1 + max(FCFS.ls("/"));

	private long id;

	private final String name;

	private boolean valid = true;

	/**
	 * Read-locked by every guarded operation and write-locked only by delete, so deletion waits
	 * for running operations to finish.
	 */
	private final RW2 validRW = new RW2();

	/**
	 * Non-numeric names are skipped silently; an empty or all-non-numeric list yields -1.
	 */
	private static long max(List<String> volumeNames) {
		long result = -1;
		for (String s : volumeNames) {
			try {
				result = Math.max(result, Long.parseLong(s));
			} catch (NumberFormatException e) { }
		}
		return result;
	}

	/**
	 * Synchronized so concurrent constructors never receive the same id; the value is returned
	 * before the increment.
	 */
	private static synchronized long nextFS() {
		return nextFS++;
	}

	/**
	 * Wraps an existing directory "/" + id without creating or checking it.
	 */
	public FilesystemFCImpl(long id) {
		this.id = id;
		name = Long.toString(id);
	}

	public FilesystemFCImpl() {
		this(nextFS());
		FCFS.mkdir(chunkfsPath());
	}

	/**
	 * Callers reach this through copy(), which holds the source's read lock, so the source cannot
	 * be removed mid-copy.
	 */
	private FilesystemFCImpl(FilesystemFCImpl src) {
		this(nextFS());
		FCFS.cp(src.chunkfsPath(), chunkfsPath());
	}

	@Override
	public long _getId() { return id; }

	/**
	 * Checking validity inside the read lock means no delete can slip in between the check and f.
	 */
	private <T, E extends Exception> T whenValid(ExceptionalFunction<Void, T, E> f) throws E {
		return validRW.rlock(ignored -> {
			ensureValid();
			return f.apply(null);
		});
	}

	private void ensureValid() {
		if (!valid) {
			throw new IllegalStateException("filesystem has already been deleted");
		}
	}

	/**
	 * For id 18 this gives "/18".
	 */
	public String chunkfsPath() {
		return "/" + name;
	}

	@Override
	public FilesystemFCImpl copy() { return whenValid(ignored -> new FilesystemFCImpl(this)); }

	/*******************************************************************************
	**                              Copy and Move
	*******************************************************************************/

	@Override
	public void copyTo(FCDataOutputStream outStream) { copyTo((OutputStream) outStream); }

	private void copyTo(OutputStream outStream) {
		whenValid(ignored -> {
			FCFS.serializeEntityH(fcNamei("/"), outStream);
			return null;
		});
	}

	@Override
	public void copyFrom(FCDataInputStream inStream) { copyFrom((InputStream) inStream); }

	/**
	 * The stream is decoded into a temporary filesystem with its own id, and the entry it holds at
	 * "/0" is copied over this directory; the finally block removes the temporary one even if
	 * decoding fails.
	 */
	public void copyFrom(InputStream inStream) {
		whenValid(ignored -> {
			final FilesystemFCImpl tmp = new FilesystemFCImpl();
			try {
				FCFS.deserializeEntity(tmp.chunkfsPath(), inStream);
				FCFS.cp(tmp.chunkfsPath() + "/0", chunkfsPath());
			} finally {
				tmp.delete();
			}
			return null;
		});
	}

	/**
	 * Idempotent: once valid is false, later calls do nothing.
	 */
	@Override
	public void delete() {
		validRW.wlock(ignored -> {
			if (valid) {
				valid = false;
				FCFS.rm(chunkfsPath());
			}
			return null;
		});
	}

	private boolean valid() { return validRW.rlock(ignored -> valid);	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (valid()) {
				delete();
			}
		} catch (Throwable e) {
			// ignored during finalization
		} finally {
			super.finalize();
		}
	}

	/**
	 * Conses the name onto the resolved components, so for id 18 the components (a b) become ("18"
	 * a b).
	 */
	private PathSpec chunkfsPath(String path) { return chunkfsPath1(resolvePath1(path)); }

	private PathSpec chunkfsPath1(LispObject path1) { return new PathSpec("", new Cons(new SimpleString(name), path1)); }

	private LispObject resolvePath1(String path) { return FCFS.resolvePath(new PathSpec(path, Lisp.NIL)); }

	@Override
	public <R, E extends Exception> R callForIOOnMetaVars(ExceptionalFunction<UserVars, R, E> callback, String path) throws E {
		return whenValid(ignored -> { return FCFS.callForIOOnMetaVars(callback, chunkfsPath(path)); });
	}

	@Override
	public FCStream openForIO(String path) {
		return whenValid(ignored -> { return FCFS.openForIO(chunkfsPath(path)); });
	}

	@Override
	public FCStream openForOutput(String path) {
		return whenValid(ignored -> { return FCFS.openForOutput(chunkfsPath(path)); });
	}

	@Override
	public List<String> ls(String dirpath) {
		return whenValid(ignored -> { return FCFS.ls(chunkfsPath(dirpath)); });
	}

	@Override
	public void mkdir(String path) {
		whenValid(ignored -> { FCFS.mkdir(chunkfsPath(path)); return null; });
	}

	@Override
	public void rm(String path) {
		whenValid(ignored -> { FCFS.rm(chunkfsPath(path)); return null; });
	}

	@Override
	public byte[] fcNamei(String path) {
		return whenValid(ignored -> { return FCFS.fcNamei(chunkfsPath(path)); });
	}

	@Override
	public String fcNameiHex(String path) {
		return whenValid(ignored -> { return FCFS.fcNameiHex(chunkfsPath(path)); });
	}

	@Override
	public void cp(String srcpath, String destpath) {
		whenValid(ignored -> { FCFS.cp(chunkfsPath(srcpath), chunkfsPath(destpath)); return null; });
	}

	@Override
	public String slurpS(String path) {
		return whenValid(ignored -> { return FCFS.slurpS(chunkfsPath(path)); });
	}

	@Override
	public void dumpS(String string, String path) {
		whenValid(ignored -> { FCFS.dumpS(string, chunkfsPath(path)); return null; });
	}

	@Override
	public long sizeDedup(String path) {
		return whenValid(ignored -> { return FCFS.sizeDedupPath(chunkfsPath(path)); });
	}

	@Override
	public Header loadHeader(String path) {
		return whenValid(ignored -> { return FCFS.loadHeaderAtPath(chunkfsPath(path)); });
	}

	@Override
	public void importRec(String phys, String dest) {
		whenValid(ignored -> { FCFS.importRec(phys, chunkfsPath(dest)); return null; });
	}

	@Override
	public void exportRec(String entity, String physDest) {
		whenValid(ignored -> { FCFS.exportRec(chunkfsPath(entity), physDest); return null; });
	}

	@Override
	public void deserializeEntity(String destDir, InputStream in) {
		whenValid(ignored -> { FCFS.deserializeEntity(chunkfsPath(destDir), in); return null; });
	}

	@Override
	public void deserializationProtocol(String dir, InputStream in, OutputStream out, BiFunction<List<byte[]>, OutputStream, Void> requestFn) {
		whenValid(ignored -> { FCFS.deserializationProtocol(chunkfsPath(dir), in, out, requestFn::apply); return null; });
	}

	@Override
	public Object beginDeserialization(String destDir, InputStream stream) {
		return whenValid(ignored -> { return FCFS.beginDeserialization(chunkfsPath(destDir), stream); });
	}

	@Override
	public void finishDeserialization(Object descriptor, boolean success) {
		// No path is mapped here; the descriptor returned by beginDeserialization identifies the
		// target.
		whenValid(ignored -> { FCFS.finishDeserialization(descriptor, success); return null; });
	}

	@Override
	public byte[] slurp(String pathname) throws IOException {
		return whenValid(ignored -> { return FCFS.slurp(chunkfsPath(pathname)); });
	}

	@Override
	public void dump(byte[] bytes, String pathname) throws IOException {
		whenValid(ignored -> { FCFS.dump(bytes, chunkfsPath(pathname)); return null; });
	}

	@Override
	public byte[] serialize() throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream s = new DataOutputStream(new BufferedOutputStream(b));
		copyTo(s);
		// Closing flushes the BufferedOutputStream; without it toByteArray could miss buffered
		// bytes.
		s.close();
		return b.toByteArray();
	}

	@Override
	public List<String> resolvePath(String path) {
		// Unlike the guarded operations, this does not check validity.
		return LispUtil.lispToJavaList(resolvePath1(path));
	}

	@Override
	public void ensureDirectoriesExist(String path) {
		// Walks each prefix of the resolved path in turn: for components [a, b] it checks the path
		// printed from [a], then from [a, b], creating each missing one and rejecting any existing
		// entry that is not a directory.
		final List<String> abs = resolvePath(path);
		final int size = abs.size();
		for (int i = 0; i < size; i++) {
			final String cur = printPath(abs.subList(0, i + 1));
			if (fcNamei(cur) == null) {
				mkdir(cur);
			} else if (!loadHeader(cur).type().equals(Header.EntityType.DIR)) {
				throw new IllegalArgumentException(cur + " is not a directory");
			}
		}
	}
	
	@Override
	public String parentDir(String pathname) {
		final List<String> components = resolvePath(pathname);
		// A path that resolves to no components is the root, whose parent is taken to be "/"
		// itself.
		if (components.isEmpty()) {
			return "/";
		} else {
			final List<String> butlast = new LinkedList<>(components);
			butlast.remove(butlast.size() - 1);
			return printPath(butlast);
		}
	}

	@Override
	public boolean isFile(String pathname) {
		return isType(pathname, Header.EntityType.FILE);
	}

	@Override
	public boolean isDir(String pathname) {
		return isType(pathname, Header.EntityType.DIR);
	}

	private boolean isType(String pathname, Header.EntityType type) {
		// A null fcNamei means the entry is missing; the short-circuit keeps loadHeader from being
		// called on it.
		return fcNamei(pathname) != null && loadHeader(pathname).type().equals(type);
	}

	@Override
	public List<Object[]> merklePath(String entity, String ancestor) {
		return whenValid(ignored -> { return FCFS.merklePath(chunkfsPath(entity), chunkfsPath(ancestor)); });
	}

	@Override
	public void callWithChunks(Consumer<byte[]> callback, String path, boolean deep) {
		whenValid(ignored -> { FCFS.callWithChunks(callback, chunkfsPath(path), deep); return null; });
	}

	@Override
	public void netSend(String path, InputStream in, OutputStream out) {
		whenValid(ignored -> { FCFS.netSend(chunkfsPath(path), in, out); return null; });
	}

	@Override
	public void netReceive(String dir, String name, InputStream in, OutputStream out) {
		whenValid(ignored -> { FCFS.netReceive(chunkfsPath(dir), name, in, out); return null; });
	}

	@Override
	public void remoteGetHashes(String host, int port, List<byte[]> hashes, String dir) {
		whenValid(ignored -> remote(host, port, () -> FCFS.treeGetHashes(hashes, chunkfsPath(dir))));
	}

	@Override
	public void remoteGetFullHash(String host, int port, byte[] hash, String dir) {
		whenValid(ignored -> remote(host, port, () -> FCFS.treeGetFullHash(hash, chunkfsPath(dir))));
	}

	/**
	 * Runs f connected to the server at host and port, and disconnects even when f throws.
	 */
	private static Void remote(String host, int port, Runnable f) {
		// connect sits outside the try, so a failed connect skips disconnect.
		FCFS.connect(host, port);
		try {
			f.run();
		} finally {
			FCFS.disconnect();
		}
		return null;
	}
}

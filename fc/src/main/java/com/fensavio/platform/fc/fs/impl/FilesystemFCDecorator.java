/*
 * Forwards each operation it overrides to whatever delegate() returns, so a wrapper such as
 * FilesystemFCCoW or FilesystemFCHolder overrides only the calls whose behaviour it changes.
 * delegate() is called again on every operation and never cached, which lets a subclass switch
 * targets between calls. When the wrapper is finalized, delete() runs through the subclass
 * override, so the wrapper releases its share of the target.
 */
package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcfs.Header;
import com.fensavio.platform.fcfs.UserVars;
import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A {@link FilesystemFC} which delegates its operations to {@link #delegate()}, but
 * offers an extension point for wrappers.
 */
abstract class FilesystemFCDecorator extends FilesystemFC {
	/**
	 * Called once per forwarded operation; FilesystemFCCoW answers with its current holder, which
	 * changes after a write copies it, while FilesystemFCHolder answers with the fixed instance it
	 * wraps.
	 */
	protected abstract FilesystemFC delegate();

	/**
	 * delete() here dispatches to the subclass: FilesystemFCCoW drops its holder and returns early
	 * if already deleted, and FilesystemFCHolder decrements its count.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Any exception is swallowed so that super.finalize() in the finally block still runs.
			delete();
		} catch (Throwable e) {
			// ignored during finalization
		} finally {
			super.finalize();
		}
	}

	/*******************************************************************************
	**                              Identification
	*******************************************************************************/

	@Override
	public long _getId() { return delegate()._getId(); }

	/*******************************************************************************
	**                              Copy and Move
	*******************************************************************************/

	@Override
	public FilesystemFC copy() { return delegate().copy(); }

	/**
	 * FilesystemFCCoW does not override copyTo, so this read goes straight to the shared holder
	 * without copying it first.
	 */
	@Override
	public void copyTo(FCDataOutputStream outStream) { delegate().copyTo(outStream); }

	/**
	 * FilesystemFCCoW overrides this write to take a private holder first; this plain version is
	 * what FilesystemFCHolder uses.
	 */
	@Override
	public void copyFrom(FCDataInputStream inStream) { delegate().copyFrom(inStream); }

	/**
	 * FilesystemFCHolder reaches this through super.delete() only when its reference count falls
	 * to zero, so the wrapped filesystem is removed once.
	 */
	@Override
	public void delete() { delegate().delete(); }

	/*******************************************************************************
	**                              First-Class File Operations
	*******************************************************************************/

	@Override
	public <R, E extends Exception> R callForIOOnMetaVars(ExceptionalFunction<UserVars, R, E> callback, String path) throws E { return delegate().callForIOOnMetaVars(callback, path); }

	@Override
	public FCStream openForIO(String path) { return delegate().openForIO(path); }

	@Override
	public FCStream openForOutput(String path) { return delegate().openForOutput(path); }

	/**
	 * Like fcNamei, slurpS, sizeDedup and loadHeader, this read is left unwrapped by
	 * FilesystemFCCoW and runs on the holder it currently shares.
	 */
	@Override
	public List<String> ls(String dirpath) { return delegate().ls(dirpath); }

	@Override
	public void mkdir(String path) { delegate().mkdir(path); }

	@Override
	public void rm(String path) { delegate().rm(path); }

	@Override
	public byte[] fcNamei(String path) { return delegate().fcNamei(path); }

	@Override
	public String fcNameiHex(String path) { return delegate().fcNameiHex(path); }

	@Override
	public void cp(String srcpath, String destpath) { delegate().cp(srcpath, destpath); }

	@Override
	public String slurpS(String path) { return delegate().slurpS(path); }

	@Override
	public void dumpS(String string, String path) { delegate().dumpS(string, path); }

	@Override
	public long sizeDedup(String path) { return delegate().sizeDedup(path); }

	@Override
	public Header loadHeader(String path) { return delegate().loadHeader(path); }

	/*******************************************************************************
	**                              Entity Import, Export
	*******************************************************************************/

	@Override
	public void importRec(String phys, String dest) { delegate().importRec(phys, dest); }

	/**
	 * exportRec only reads the entity, so FilesystemFCCoW shares rather than copies for it.
	 */
	@Override
	public void exportRec(String entity, String physDest) { delegate().exportRec(entity, physDest); }

	@Override
	public void deserializeEntity(String destDir, InputStream in) { delegate().deserializeEntity(destDir, in); }

	@Override
	public void deserializationProtocol(String dir, InputStream in, OutputStream out, BiFunction<List<byte[]>, OutputStream, Void> requestFn) {
		delegate().deserializationProtocol(dir, in, out, requestFn);
	}

	@Override
	public Object beginDeserialization(String destDir, InputStream stream) { return delegate().beginDeserialization(destDir, stream); }

	/**
	 * The descriptor comes from beginDeserialization and is passed through unchanged.
	 */
	@Override
	public void finishDeserialization(Object descriptor, boolean success) { delegate().finishDeserialization(descriptor, success); }

	/*******************************************************************************
	**                              Convenience Ops
	*******************************************************************************/

	@Override
	public byte[] slurp(String pathname) throws IOException { return delegate().slurp(pathname); }

	@Override
	public void dump(byte[] bytes, String pathname) throws IOException { delegate().dump(bytes, pathname); }

	/**
	 * In FilesystemFCImpl this builds on copyTo, so it reads the same serialized form without
	 * triggering a copy.
	 */
	@Override
	public byte[] serialize() throws IOException { return delegate().serialize(); }

	@Override
	public List<String> resolvePath(String path) { return delegate().resolvePath(path); }

	/**
	 * The delegate runs its own mkdir calls internally, and those never pass back through this
	 * wrapper; FilesystemFCCoW therefore must override this method itself to copy before the
	 * directories are created.
	 */
	@Override
	public void ensureDirectoriesExist(String path) { delegate().ensureDirectoriesExist(path); }

	@Override
	public String parentDir(String pathname) { return delegate().parentDir(pathname); }

	/**
	 * isFile and isDir are composed inside the delegate from fcNamei and loadHeader, so both only
	 * read.
	 */
	@Override
	public boolean isFile(String pathname) { return delegate().isFile(pathname); }

	@Override
	public boolean isDir(String pathname) { return delegate().isDir(pathname); }

	/*******************************************************************************
	**                              Verification
	*******************************************************************************/

	@Override
	public List<Object[]> merklePath(String entity, String ancestor) { return delegate().merklePath(entity, ancestor); }

	/**
	 * The callback receives chunk bytes from the delegate; deep is passed through without
	 * interpretation here.
	 */
	@Override
	public void callWithChunks(Consumer<byte[]> callback, String path, boolean deep) { delegate().callWithChunks(callback, path, deep); }

	/*******************************************************************************
	**                              Network
	*******************************************************************************/

	@Override
	public void netSend(String path, InputStream in, OutputStream out) { delegate().netSend(path, in, out); }

	/**
	 * netReceive writes into dir, which is why FilesystemFCCoW wraps it, whereas netSend above
	 * only reads.
	 */
	@Override
	public void netReceive(String dir, String name, InputStream in, OutputStream out) { delegate().netReceive(dir, name, in, out); }

	@Override
	public void remoteGetHashes(String host, int port, List<byte[]> hashes, String dir) { delegate().remoteGetHashes(host, port, hashes, dir); }

	/**
	 * Like remoteGetHashes, this fetches into dir on the delegate.
	 */
	@Override
	public void remoteGetFullHash(String host, int port, byte[] hash, String dir) { delegate().remoteGetFullHash(host, port, hash, dir); }
}

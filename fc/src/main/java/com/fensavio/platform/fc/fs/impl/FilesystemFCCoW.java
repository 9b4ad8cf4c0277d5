package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fc.registry.ResourceList;
import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcfs.UserVars;
import com.fensavio.platform.fcutil2.ExceptionalFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Offers a {@link FilesystemFC} whose underlying {@link FilesystemFCHolder} is shared with its
 * copies, and which makes a private copy of that holder before each mutating operation.
 */
public class FilesystemFCCoW extends FilesystemFCDecorator {
	/**
	 * The shared holder; set to null by delete(), after which every decorated call fails with a
	 * NullPointerException.
	 */
	private FilesystemFCHolder holder;

	/**
	 * Create a new copy-on-write canister with an underlying {@link FilesystemFCHolder} instance.
	 * The created canister shares this underlying holder with the given one. That is,
	 * this copy operation takes constant time, and it is safe to mutate either
	 * object because before mutating, each will make a private copy of itself.
	 *
	 * @param holder the holder to share
	 */
	public FilesystemFCCoW(FilesystemFCHolder holder) {
		// Raises the shared holder's reference count before storing it, so the holder counts this
		// canister as one of its users.
		setHolder(holder.incRefs());
	}

	/**
	 * Observers get ASPECT_ID only when the holder really changes. Returns the holder now in use.
	 */
	private synchronized FilesystemFCHolder setHolder(FilesystemFCHolder h) {
		if (h != holder) {
			holder = h;
			setChanged();
			notifyObservers(ResourceList.ASPECT_ID);
		}
		return holder;
	}

	/**
	 * Called before each mutating operation. If other canisters still share the holder, this one
	 * switches to a private copy. A sole owner keeps its holder, so no notification is sent.
	 */
	private synchronized FilesystemFCHolder cow() {
		return setHolder(holder.copyForWrite());
	}

	/**
	 * Operations not overridden below, such as ls, slurpS and the other reads, go straight to the
	 * shared holder without copying.
	 */
	@Override
	protected synchronized FilesystemFC delegate() {
		return holder;
	}

	/**
	 * Constant time: the new canister shares this holder and raises its reference count.
	 */
	@Override
	public synchronized FilesystemFC copy() {
		return new FilesystemFCCoW(holder);
	}

	/**
	 * Repeat calls do nothing. Observers are told before the holder drops its reference. The
	 * holder removes the filesystem only when its last user lets go.
	 */
	@Override
	public synchronized void delete() {
		if (holder == null) {
			return;
		}
		final FilesystemFCHolder h = holder;
		holder = null;
		setChanged();
		notifyObservers(ResourceList.ASPECT_DELETED);
		h.delete();
	}

	/*******************************************************************************
	**                              Decorated Ops
	*******************************************************************************/

	@Override
	public long _getId() { return cow()._getId(); }

	/**
	 * Each mutating operation first takes a private holder through cow(), so other canisters
	 * sharing the old one never see the change.
	 */
	@Override
	public void copyFrom(FCDataInputStream inStream) { cow().copyFrom(inStream); }

	@Override
	public <R, E extends Exception> R callForIOOnMetaVars(ExceptionalFunction<UserVars, R, E> callback, String path) throws E { return cow().callForIOOnMetaVars(callback, path); }

	@Override
	public FCStream openForIO(String path) { return cow().openForIO(path); }

	@Override
	public FCStream openForOutput(String path) { return cow().openForOutput(path); }

	@Override
	public void mkdir(String path) { cow().mkdir(path); }

	@Override
	public void rm(String path) { cow().rm(path); }

	@Override
	public void cp(String srcpath, String destpath) { cow().cp(srcpath, destpath); }

	@Override
	public void importRec(String phys, String dest) { cow().importRec(phys, dest); }

	@Override
	public void deserializeEntity(String destDir, InputStream in) { cow().deserializeEntity(destDir, in); }

	@Override
	public void deserializationProtocol(String dir, InputStream in, OutputStream out, BiFunction<List<byte[]>, OutputStream, Void> requestFn) {
		cow().deserializationProtocol(dir, in, out, requestFn);
	}

	@Override
	public Object beginDeserialization(String destDir, InputStream stream) { return cow().beginDeserialization(destDir, stream); }

	@Override
	public void finishDeserialization(Object descriptor, boolean success) { cow().finishDeserialization(descriptor, success); }

	@Override
	public void dump(byte[] bytes, String pathname) throws IOException { cow().dump(bytes, pathname); }

	@Override
	public void dumpS(String string, String pathname) { cow().dumpS(string, pathname); }

	@Override
	public void ensureDirectoriesExist(String path) { cow().ensureDirectoriesExist(path); }

	@Override
	public void netReceive(String dir, String name, InputStream in, OutputStream out) { cow().netReceive(dir, name, in, out); }

	@Override
	public void remoteGetHashes(String host, int port, List<byte[]> hashes, String dir) { cow().remoteGetHashes(host, port, hashes, dir); }

	@Override
	public void remoteGetFullHash(String host, int port, byte[] hash, String dir) { cow().remoteGetFullHash(host, port, hash, dir); }
}

package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.fc.fs.FilesystemFC;

/**
 * Offers a {@link FilesystemFC} which maintains a reference counter
 * of all the {@link FilesystemFC} instances built around the same
 * chunkfs filesystem. The underlying filesystem is deleted when the
 * counter drops to zero.
 */
public class FilesystemFCHolder extends FilesystemFCDecorator {
	/**
	 * Number of canisters sharing this holder. It starts at 0, and each canister built around the
	 * holder raises it by one.
	 */
	private int refs;
	private final FilesystemFC delegate;

	public FilesystemFCHolder(FilesystemFC delegate) {
		setRefs(0);
		this.delegate = delegate;
	}

	private synchronized void setRefs(int refs) {
		this.refs = refs;
	}

	@Override
	protected FilesystemFC delegate() {
		return delegate;
	}

	synchronized FilesystemFCHolder incRefs() {
		refs++;
		return this;
	}

	/**
	 * Copies the underlying filesystem itself and wraps the copy in a fresh holder whose count
	 * starts at 0.
	 */
	@Override
	public synchronized FilesystemFCHolder copy() {
		return new FilesystemFCHolder(super.copy());
	}

	/**
	 * Example: three canisters share this holder and one writes. It gets a copy with refs 1, and
	 * this holder drops to 2. With refs of 1 or less, the caller already owns the holder and gets
	 * it back.
	 */
	synchronized FilesystemFCHolder copyForWrite() {
		if (refs > 1) {
			final FilesystemFCHolder result = copy();
			result.refs = 1;
			refs--;
			return result;
		} else {
			return this;
		}
	}

	/**
	 * The filesystem is removed only when the count reaches exactly 0. A call made when refs is
	 * already 0 takes it to -1 and removes nothing.
	 */
	@Override
	public synchronized void delete() {
		if (--refs == 0) {
			super.delete();
		}
	}
}

package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.fc.fs.FilesystemFC;

/**
 * Placeholder for a FilesystemFC that creates the real instance only when it is first needed.
 */
public class FilesystemFCProxy extends FilesystemFCDecorator {
  private FilesystemFC real;

  @Override
  protected synchronized FilesystemFC delegate() {
    if (real != null) {
      return real;
    } else {
      return real = new FilesystemFCImpl();
    }
  }

  private synchronized FilesystemFC syncedReal() {
    return real;
  }

  @Override
  public FilesystemFC copy() {
    // Copying a proxy whose real instance was never created gives another empty proxy, without
    // creating one here.
    return syncedReal() == null ? new FilesystemFCProxy() : super.copy();
  }

  @Override
  public void delete() {
    // Nothing to delete until the real instance exists.
    if (syncedReal() != null) {
      super.delete();
    }
  }

  /** Root hash reported while no real file system has been created yet */
  private static final byte[] NEW_FS_HASH = {75, 3, -118, -69, 22, 55, -7, 66, -15, 59, 119, 125, -6, -32, 36,
      48, -111, -79, 25, -61, 5, 42, 74, 51, -126, -44, -1, -49, -50, 38, -100, -93};

  @Override
  public byte[] fcNamei(String path) {
    // Only the root of a not-yet-created file system gets the fixed hash; other paths, or any path
    // after creation, go to super.
    return syncedReal() == null && path.equals("/") ? NEW_FS_HASH : super.fcNamei(path);
  }
}

package com.fensavio.platform.fc.fs;

import com.fensavio.platform.fc.fs.impl.fileexplorer.Explorer;

import java.awt.Component;

/**
 * Swing windows over a FilesystemFC: an explorer of its folders, and a modal chooser of a path in it.
 */
public class FileExplorer {
  /** Opens an explorer window, titled as the local volume. */
  public static void exploreLocal(FilesystemFC fs) {
    Explorer.explore(fs, "fc explorer: local");
  }

  /** Opens an explorer window, titled as the shared volume. */
  public static void exploreShared(FilesystemFC fs) {
    Explorer.explore(fs, "fc explorer: shared");
  }

  /** The chosen or typed path, or null when cancelled. */
  public static String choose(Component parent, FilesystemFC fs, boolean save) {
    return Explorer.choose(parent, fs, save);
  }
}

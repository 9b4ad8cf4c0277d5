/*
 * Adapts one FilesystemFC volume to the explorer's Model interface. Each method here passes its
 * arguments unchanged to the same-named method of the wrapped volume and returns that result, so
 * listing, headers, copying, removal, import and export all act directly on that volume.
 */
package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.Header;

import java.util.List;

/**
 * The explorer's Model over one FilesystemFC: each operation is the volume's own.
 */
class FilesystemModel implements Model {
  private final FilesystemFC fs;

  FilesystemModel(FilesystemFC fs) {
    this.fs = fs;
  }

  public List<String> ls(String dir) { return fs.ls(dir); }
  public Header loadHeader(String file) { return fs.loadHeader(file); }
  public byte[] fcNamei(String path) { return fs.fcNamei(path); }
  public void mkdir(String path) { fs.mkdir(path); }
  public void cp(String srcpath, String destpath) { fs.cp(srcpath, destpath); }
  public void rm(String path) { fs.rm(path); }
  public void exportRec(String source, String destDir) { fs.exportRec(source, destDir); }
  public void importRec(String sourceDir, String dest) { fs.importRec(sourceDir, dest); }
}

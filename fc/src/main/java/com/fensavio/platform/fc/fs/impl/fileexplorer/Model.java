/*
 * Lists the operations a file explorer needs on a file system: listing, headers, path hashes,
 * directory creation, copying, removal, and recursive import and export.
 */
package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fcfs.Header;

import java.util.List;

interface Model {
  List<String> ls(String dir);
  Header loadHeader(String file);

  byte[] fcNamei(String path);

  void mkdir(String path);
  void cp(String srcpath, String destpath);
  void rm(String path);

  void exportRec(String source, String destDir);
  void importRec(String sourceDir, String dest);
}

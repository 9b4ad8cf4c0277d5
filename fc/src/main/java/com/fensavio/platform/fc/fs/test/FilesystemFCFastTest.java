/*
 * Exercises the FilesystemFC operations that run quickly, each on the fresh fs1 supplied by the
 * base class. The tests cover listing, copying, serialisation, metadata variables, stream I/O,
 * removal, path hashes, sizes, headers, local import and export, and sync. Any extra file system a
 * test creates is deleted in its own finally block, because tearDown only deletes fs1. Listings
 * are compared through assertLsEquals, which ignores order.
 */
package com.fensavio.platform.fc.fs.test;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcfs.Header;
import com.fensavio.platform.fcutil.util.L;
import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil3.TestUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FilesystemFCFastTest extends FilesystemFCTest {
  public FilesystemFCFastTest(String name) {
    super(name);
  }

  public void testNewInstance() throws Exception {
    assertTrue(fs1.ls("/").isEmpty());
  }

  // test fast copy of the vfs
  public void testFastCopy() throws Exception {
    fs1.mkdir("d1");
    FilesystemFC fs2 = fs1.copy();
    try {
      assertLsEquals(new String[]{"d1"}, fs2.ls("/"));

      fs2.mkdir("d2");
      assertLsEquals(new String[]{"d1", "d2"}, fs2.ls("/"));

      // A directory made in the copy must not appear in the original, which shows that the copy is
      // independent.
      assertFalse(new HashSet<>(fs1.ls("/")).contains("d2"));
    } finally {
      fs2.delete();
    }
  }

  // test copy via serialize/deserialize
  public void testCopyStream() throws Exception {
    fs1.mkdir("d1");
    fs1.mkdir("d1/d2");

    byte[] bytes = fs1.serialize();
    FilesystemFC fs2 = FilesystemFC.deserialize(bytes);
    try {
      assertLs1("d1", fs2.ls("/"));
      assertLs1("d2", fs2.ls("/d1"));
    } finally {
      fs2.delete();
    }
  }

  public void testMetadataVars() throws Exception {
    fs1.mkdir("/d1");
    fs1.callForIOOnMetaVars(vars -> {
      vars.addVal("k", "val1".getBytes());
      return null;
    }, "/d1");
    assertEquals(Arrays.asList("val1"),
            fs1.callForIOOnMetaVars(vars -> L.mapcar(String::new, vars.getVals("k")), "/d1"));
  }

  public void testOpen() throws Exception {
    FCStream fcs1 = fs1.openForOutput("file1.dat");
    // Seeking to offset 5 before writing two bytes should give a file of length 7. The first five
    // bytes should read back as zeros.
    fcs1.seek(5);
    OutputStream out = fcs1.getOut();
    out.write(new byte[]{1, 2});
    fcs1.close();

    FCStream fcs2 = fs1.openForIO("file1.dat");
    try {
      assertEquals(7, fcs2.length());
      byte[] buf = new byte[7];
      fcs2.getIn().read(buf);
      TestUtil.assertEquals(new byte[]{0, 0, 0, 0, 0, 1, 2}, buf);
    } finally {
      fcs2.close();
    }
  }

  public void testRm() throws Exception {
    fs1.mkdir("/d1");
    fs1.rm("/d1");
    assertLsEquals(new String[0], fs1.ls("/"));
  }

  public void testFcNamei() throws Exception {
    // A path that does not exist yields null from both the raw and the hex form. Once the
    // directory is created, both return a non-empty value.
    assertNull(fs1.fcNamei("/d1"));
    assertNull(fs1.fcNameiHex("/d1"));
    fs1.mkdir("/d1");

    assertTrue(fs1.fcNamei("/d1").length > 0);
    assertTrue(fs1.fcNameiHex("/d1").length() > 0);
  }

  public void testCopy() throws Exception {
    fs1.mkdir("d1");
    fs1.mkdir("d1/d2");
    fs1.cp("d1", "d1_copy");
    assertLs1("d2", fs1.ls("d1_copy"));
  }

  public void testContents() throws Exception {
    String s = "hallo";
    byte[] b = s.getBytes();
    fs1.dump(b, "file1");
    TestUtil.assertEquals(b, fs1.slurp("file1"));
    assertEquals(s, fs1.slurpS("file1"));
  }

  public void testSizeDedup() throws Exception {
    fs1.mkdir("d1");
    fs1.mkdir("d1/d2");

    long d1 = fs1.sizeDedup("d1");
    long d2 = fs1.sizeDedup("d1/d2");

    // d1 contains d2, so its deduplicated size must be strictly larger than d2's. Even the empty
    // d2 must have a positive size.
    assertTrue(0 < d2 && d2 < d1);
  }

  public void testHeader() throws Exception {
    fs1.mkdir("d1");
    fs1.mkdir("d1/d2");
    Header h = fs1.loadHeader("d1");
    assertEquals(Header.EntityType.DIR, h.type());
    assertTrue(0 <= h.depth());
    // Each size includes the one before it: metadata alone, then the entity plus its metadata,
    // then the whole tree including child d2. Each must therefore be strictly larger than the
    // last.
    assertTrue(0 < h.metadataSize() && h.metadataSize() < h.entityPlusMetadataSize()
            && h.entityPlusMetadataSize() < h.treeSize());
  }

  // Test exporting a tree from the FCFS (FilesystemFC) to the local file system and importing it back.
  public void testImportExport() throws Exception {
    fs1.mkdir("dir1");
    fs1.dump("hallo".getBytes(), "dir1/f1.txt");

    // The timestamp in the name keeps the scratch directory separate from earlier runs.
    String tmpdir = String.format("filesystemfctest_tmp_%d", System.currentTimeMillis());
    String dir = tmpdir + "/dir1/";
    String file = dir + "f1.txt";
    try {
      fs1.exportRec("dir1", dir);
      assertEquals("hallo", U.slurpFile(file));

      fs1.importRec(dir, "dir1_imported");

      // compare checksums instead of comparing the trees
      assertEquals(fs1.fcNameiHex("dir1"), fs1.fcNameiHex("dir1_imported"));

      assertEquals("hallo", fs1.slurpS("dir1_imported/f1.txt"));
    } finally {
      // The deletions run from the innermost entry outwards, because File.delete only removes a
      // directory that is already empty.
      new File(file).delete();
      new File(dir).delete();
      new File(tmpdir).delete();
    }
  }

  public void testSync() throws Exception {
    fs1.mkdir("dir1");
    FilesystemFC.sync();
  }

  static void assertLs1(String expected, List<String> actual) {
    assertLsEquals(new String[] {expected}, actual);
  }

  static void assertLsEquals(String[] expected, List<String> actual) {
    // Comparing as sets ignores the order of the listing and any duplicates in it.
    assertEquals(new HashSet(Arrays.asList(expected)), new HashSet(actual));
  }
}

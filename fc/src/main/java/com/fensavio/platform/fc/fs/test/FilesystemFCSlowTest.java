/*
 * Writes an 80 MiB random file to fs1 in 16 KiB blocks and reads it back. MD5 digests of the
 * written and the read bytes must match.
 */
package com.fensavio.platform.fc.fs.test;

import com.fensavio.platform.fcfs.FCStream;
import com.fensavio.platform.fcutil3.TestUtil;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

public class FilesystemFCSlowTest extends FilesystemFCTest {
  public FilesystemFCSlowTest(String name) {
    super(name);
  }

  public void testLargeFile() throws Exception {
    MessageDigest md5 = MessageDigest.getInstance("MD5");

    Random r = new Random();
    byte[] buf = new byte[16*1024];
    try (FCStream fcs = fs1.openForOutput("file")) {
      OutputStream out = fcs.getOut();
      int max = 5*1024;
      for (int i = 0; i < max; i++) {
        r.nextBytes(buf);
        md5.update(buf);
        out.write(buf);
      }
    }
    byte[] expectedChecksum = md5.digest();

    // digest() resets md5, so the same instance hashes the read-back bytes from scratch. Only the
    // first n bytes of each read are counted.
    try (FCStream fcs = fs1.openForIO("file")) {
      for (int n; (n = fcs.getIn().read(buf)) != -1;) {
        md5.update(buf, 0, n);
      }
    }

    TestUtil.assertEquals(expectedChecksum, md5.digest());
  }
}

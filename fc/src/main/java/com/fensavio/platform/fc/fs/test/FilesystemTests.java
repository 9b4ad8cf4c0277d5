/*
 * Assembles a JUnit 3 suite from the fast and slow FilesystemFC test classes, four FCFSTest
 * methods picked by name, and one MerklePathTest. main runs the suite in the text runner.
 */
package com.fensavio.platform.fc.fs.test;

import com.fensavio.platform.fcfs.FCFSTest;
import com.fensavio.platform.fcfs.MerklePathTest;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class FilesystemTests {
  public static Test suite() {
    TestSuite result = new TestSuite();
    result.addTest(new TestSuite(FilesystemFCFastTest.class));
    result.addTest(new TestSuite(FilesystemFCSlowTest.class));
    result.addTest(fcfsTests());
    result.addTest(fcfsPartialTests());
    result.addTest(new MerklePathTest("test1"));
    return result;
  }

  static Test fcfsTests() {
    TestSuite result = new TestSuite();
    // Building FCFSTest with a method name runs only that method, so just these named tests from
    // that class are included.
    result.addTest(new FCFSTest("testSerialize"));
    result.addTest(new FCFSTest("testDeserializationLowLevel"));
    return result;
  }

  static Test fcfsPartialTests() {
    TestSuite result = new TestSuite();
    result.addTest(new FCFSTest("test1"));
    result.addTest(new FCFSTest("testDeserializationProtocol"));
    return result;
  }

  public static void main(String[] args) throws Exception {
    TestRunner.run(suite());
  }
}

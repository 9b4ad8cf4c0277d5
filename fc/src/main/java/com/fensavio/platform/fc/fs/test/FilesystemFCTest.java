/*
 * Gives every test a new FilesystemFC in fs1 during setUp and deletes it in tearDown. Subclasses
 * must delete any other instances they create themselves.
 */
package com.fensavio.platform.fc.fs.test;

import com.fensavio.platform.fc.fs.FilesystemFC;

import junit.framework.TestCase;

abstract class FilesystemFCTest extends TestCase {
  protected FilesystemFC fs1;

  public FilesystemFCTest(String name) {
    super(name);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    fs1 = FilesystemFC.newInstance();
  }

  @Override
  protected void tearDown() throws Exception {
    fs1.delete();
    super.tearDown();
  }
}

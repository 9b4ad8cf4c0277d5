/*
 * Combines the filesystem suite with suites built from the database and registry test classes into
 * one JUnit 3 suite; main runs that suite with the text runner.
 */
package com.fensavio.platform.fc;

import com.fensavio.platform.fc.db.test.DatabaseFCTest;
import com.fensavio.platform.fc.fs.test.FilesystemTests;
import com.fensavio.platform.fc.registry.FCRegistryTest;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class FCTests {
    public static Test suite() {
        TestSuite result = new TestSuite();
        result.addTest(FilesystemTests.suite());
        result.addTest(new TestSuite(DatabaseFCTest.class));
        result.addTest(new TestSuite(FCRegistryTest.class));
        return result;
    }

    public static void main(String[] args) {
        TestRunner.run(suite());
    }
}

package com.fensavio.platform.fc.fs.test;

import com.fensavio.platform.fc.fs.FilesystemFC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import junit.framework.TestCase;

/**
 * Tests that FilesystemFC.copyRefTo(DataOutputStream) and FilesystemFC.copyFromRef(DataInputStream) are done right.
 */
public class FSCopyTest extends TestCase {
    public FSCopyTest(String name) {
        super(name);
    }

    public void testCopyRef() throws Exception {
        FilesystemFC fs1 = FilesystemFC.newInstance();
        try {
            fs1.dumpS("hallo", "/file1.txt");

            // serialize the ref
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            fs1.copyRefTo(out);
            // Closing flushes the DataOutputStream, so toByteArray below sees every byte copyRefTo
            // wrote.
            out.close();

            // deserialize the ref
            ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            DataInputStream in = new DataInputStream(bin);
            FilesystemFC fs2 = FilesystemFC.copyFromRef(in);

            // check to make sure the new "copy" looks like the original
            assertEquals(1, fs2.ls("/").size());
            // The file's text must survive the round trip, not only the directory entry counted
            // above.
            assertEquals("hallo", fs2.slurpS("/file1.txt"));
        } finally {
            // Runs even when an assertion fails, so the filesystem created above is always
            // deleted.
            fs1.delete();
        }

    }
}

/*
 * Command-line check that fetches one content hash, given as host, port and hex arguments, from a
 * remote host twice: first through remoteGetHashes into /retrieved1, then through
 * remoteGetFullHash into /retrieved2, printing the listing of entry "0" or a failure message each
 * time.
 */
package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil3.Hex;

import java.util.Arrays;

/** test request hashes */
public class TestClient3 {
    public static void main(String[] args)  {
        String host  = args[0];
        int    port  = Integer.parseInt(args[1]);
        byte[] hash  = Hex.bytes(args[2]);

        FilesystemFC fs = FilesystemFC.newInstance();
        try {
            String name1 = "/retrieved1";
            fs.mkdir(name1);
            // The hash is wrapped as a one-element list, since this call takes several hashes.
            fs.remoteGetHashes( host, port, Arrays.asList(hash), name1);
            if (fs.fcNamei(name1+"/0") != null) { // the retrieved entity lands in "0"
                U.p(fs.ls(name1+"/0"));
            } else {
                U.p("incremental retrieval failed");
            }

            String name2 = "/retrieved2";
            fs.mkdir(name2);
            fs.remoteGetFullHash(host, port, hash, name2);
            if (fs.fcNamei(name2+"/0") != null) { // the retrieved entity lands in "0"
                U.p(fs.ls(name2+"/0"));
            } else {
                U.p("full retrieval failed");
            }
        } finally {
            // Runs in finally, so the filesystem is deleted even when a retrieval throws.
            fs.delete();
        }
    }
}

/*
 * Manual client run. The args are the server host, the port and the hex hash of a remote
 * directory. It fetches that directory into /tree-get1 and /tree-get2 with treeGetHashes, then
 * into /tree-get3 with treeGetFullHash, and prints listings and file1's contents after each fetch
 * before disconnecting.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil3.Hex;

import java.util.Arrays;

class TestClient {
    
    public static void main(String[] args) throws Exception {
        byte[] dir1h = Hex.bytes(args[2]);
        FCFS.mkdir("/tree-get1");
        U.p("client's directory originally: " + FCFS.ls("/tree-get1"));
        FCFS.connect(args[0], Integer.parseInt(args[1]));
        U.p("connected");
        // The fetched files are read back from a 0 subdirectory of the target.
        FCFS.treeGetHashes(Arrays.asList(new byte[][]{dir1h}), "/tree-get1");
        U.p("client's directory, after treeGet(): " + FCFS.ls("/tree-get1"));
        U.p("file1 looks like this: " + FCFS.slurpS("/tree-get1/0/dir1a/file1"));
        U.p("retrieving again, hoping to re-use previously downloaded chunks");
        FCFS.mkdir("/tree-get2");
        FCFS.treeGetHashes(Arrays.asList(new byte[][]{dir1h}), "/tree-get2");
        U.p("done. here is file1 from the new download: " + FCFS.slurpS("/tree-get2/0/dir1a/file1"));
        U.p("retrieving with treeGetFull(), which is quiet but does cause a re-download of all chunks");
        FCFS.mkdir("/tree-get3");
        FCFS.treeGetFullHash(dir1h, "/tree-get3");
        U.p("done. file1 has: " + FCFS.slurpS("/tree-get3/0/dir1a/file1"));
        FCFS.disconnect();
        U.p("disconnected");
    }

}

/*
 * Manual server run. It creates sample files under /dir1, serves them on the host and port given
 * in args, traces the server-side Lisp handlers and stops when Enter is pressed.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.util.U;

import java.io.IOException;

/**
 * Will allow test clients to connect and do stuff
 */
class TestServer {
    
    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        createSampleFiles();
        FCFS.startServer(host, port);
        U.p(String.format("Serving on: %s %d. Press Enter to end.", host, port));
        trace();
        // Blocks on standard input until a byte arrives, which keeps the server running.
        System.in.read();
        FCFS.stopServer();
    }

    private static void trace() {
        Lisp.eval("(trace fcfs::srv-handler fcfs::handle-get-hashes fcfs::read-len fcfs:fc-namei fcfs:serialize-chunks)");
    }

    /**
     * Setup some sample files under /dir1
     */
    static void createSampleFiles() throws IOException {
        FCFS.mkdir("/dir1");
        FCFS.mkdir("/dir1/dir1a");
        FCFS.dumpS("test file 1", "/dir1/dir1a/file1");
        FCFS.dumpS("test file 2", "/dir1/dir1a/file2");
        // Prints the directory hash that the test clients take as their third argument.
        U.p(String.format("dir1 hash hex: %s", FCFS.fcNameiHex("/dir1")));
    }
    
}

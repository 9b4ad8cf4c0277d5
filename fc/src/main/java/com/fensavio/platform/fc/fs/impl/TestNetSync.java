/*
 * Runs as one side of a one-shot directory transfer over TCP port 13073: with -serve it writes
 * "hallo world" to /d1/f1 and sends /d1 to the first connection; otherwise it connects to
 * localhost, receives the tree into /received and prints f1 beside the expected text. The server
 * process must be started first.
 */
package com.fensavio.platform.fc.fs.impl;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcutil.util.U;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TestNetSync {
    /**
     * Each process gets its own instance; the server fills it before sending and the client reads
     * back from it.
     */
    private static FilesystemFC fs = FilesystemFC.newInstance();

    public static void main(String[] options) throws Exception {

        // No argument, or any first argument other than -serve, selects client mode.
        if (options.length>0 && options[0].equals("-serve")) {
            server();
        } else {
            client();
        }
    }

    static void server() throws Exception {
        createSampleFiles();
        serve1();
    }

    static void createSampleFiles() {
        fs.mkdir("/d1");
        fs.dumpS("hallo world", "/d1/f1");
    }

    private static final int port = 13073;

    static void serve1() throws IOException {
        try (
                ServerSocket server = new ServerSocket(port);
        ) {
            U.p("listening on: "+port);

            // Only one connection is accepted; both sockets close after the send returns.
            try (
                    Socket s = server.accept();           ) {
                fs.netSend("/d1", s.getInputStream(), s.getOutputStream());
            }
        }
    }

    static void client() throws Exception {
        try (
                Socket s = new Socket("localhost", port);
        ) {
            // Passing "/" and "received" places the tree at /received, the path checked below.
            fs.netReceive("/", "received", s.getInputStream(), s.getOutputStream());
        }
        U.p("expecting: hallo world");
        if (fs.fcNamei("/received")!= null) {
            U.p("received: "+ fs.slurpS("/received/f1"));
        } else {
            U.p("receive failed");
        }
    }
}

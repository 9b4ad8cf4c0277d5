/*
 * Tests the store's network calls with both ends in this JVM over loopback: a server and a client
 * fetching trees into a folder, a sender and a receiver copying a folder over one socket pair, and
 * each of these against a peer that closes at once. Each test works under its own folder, which
 * setUp makes with one file and tearDown removes. Blocking calls go through run, so a hang fails
 * the test instead of stalling it.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcutil3.TestUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import junit.framework.TestCase;

/** The fcfs-net system over loopback sockets; a hang fails (see {@link #run}). */
public class FCFSNetTest extends TestCase {
    private final String d = "/net-test-" + System.nanoTime();

    protected void setUp() { FCFS.mkdir(d); FCFS.dumpS("net test", d + "/f"); }

    protected void tearDown() { FCFS.rm(d); }

    public void testTreeFetch() throws Exception {
        byte[] h = FCFS.fcNamei(d + "/f");
        FCFS.mkdir(d + "/in");
        // freePort closes its socket before returning, so the port is only likely to be free when
        // startServer binds it.
        int port = freePort();
        FCFS.startServer("127.0.0.1", port);
        try {
            FCFS.connect("127.0.0.1", port);
            assertNull(run(() -> FCFS.treeGetHashes(List.of(h, h), d + "/in")));
            TestUtil.assertEquals(h, FCFS.fcNamei(d + "/in/1"));
            assertNull(run(() -> FCFS.treeGetFullHash(h, d + "/in")));
            TestUtil.assertEquals(h, FCFS.fcNamei(d + "/in/0"));
            // a hash the server lacks: an error, and the connection still serves
            assertNotNull(run(() -> FCFS.treeGetHashes(List.of(new byte[32]), d + "/in")));
            assertNotNull(run(() -> FCFS.treeGetFullHash(new byte[32], d + "/in")));
            assertNull(run(() -> FCFS.treeGetFullHash(h, d + "/in")));
        } finally {
            FCFS.disconnect();
            FCFS.stopServer();
        }
    }

    public void testSendReceive() throws Exception {
        // Port 0 lets the system pick a free port; a connects and b is the accepted end of the
        // same connection.
        try (ServerSocket server = new ServerSocket(0);
             Socket a = new Socket("127.0.0.1", server.getLocalPort());
             Socket b = server.accept()) {
            Thread sender = new Thread(() -> {
                // The sender's exceptions are dropped; it is judged only by whether it ends before
                // the join times out.
                try { FCFS.netSend(d, a.getInputStream(), a.getOutputStream()); } catch (Exception e) { }
            });
            sender.start();
            assertNull(run(() -> { try { FCFS.netReceive(d, "copy", b.getInputStream(), b.getOutputStream()); } catch (Exception e) { throw new RuntimeException(e); } }));
            // The join waits at most 30 seconds; isAlive then fails the test if the sender is
            // still blocked.
            sender.join(30000);
            assertFalse(sender.isAlive());
        }
        TestUtil.assertEquals(FCFS.fcNamei(d + "/f"), FCFS.fcNamei(d + "/copy/f"));
    }

    /** A peer that closes early: the fetch, the receiver and the sender end in an exception. */
    public void testPeerClosesEarly() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread closer = new Thread(() -> {
                // Accepts and closes three connections: one for connect, one for the send and one
                // for the receive below.
                try { for (int i = 0; i < 3; i++) server.accept().close(); } catch (Exception e) { }
            });
            closer.setDaemon(true);
            closer.start();
            int port = server.getLocalPort();
            FCFS.connect("127.0.0.1", port);
            try {
                assertNotNull(run(() -> FCFS.treeGetHashes(List.of(new byte[32]), d)));
            } finally {
                FCFS.disconnect();
            }
            for (int i = 0; i < 2; i++) {
                // Pass 0 tests netSend and pass 1 tests netReceive, each on a fresh socket the
                // closer drops.
                boolean send = i == 0;
                try (Socket s = new Socket("127.0.0.1", port)) {
                    assertNotNull(run(() -> {
                        try {
                            if (send) FCFS.netSend(d, s.getInputStream(), s.getOutputStream());
                            else FCFS.netReceive(d, "x", s.getInputStream(), s.getOutputStream());
                        } catch (java.io.IOException e) { throw new RuntimeException(e); }
                    }));
                }
            }
        }
        // The receive named its target x, so no entry there shows that a failed receive leaves
        // nothing behind.
        assertNull(FCFS.fcNamei(d + "/x"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Runs r on a daemon thread; returns what it threw (null: nothing); fails if it hangs. */
    private static Throwable run(Runnable r) throws InterruptedException {
        // An array holds the throwable because the lambda can capture only effectively final
        // locals.
        Throwable[] thrown = {null};
        Thread t = new Thread(() -> { try { r.run(); } catch (Throwable e) { thrown[0] = e; } });
        // A daemon thread still blocked after the timeout does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        t.join(60000);
        assertFalse("hangs", t.isAlive());
        return thrown[0];
    }
}

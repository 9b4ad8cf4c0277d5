/*
 * Manual client that speaks the wire protocol over a raw socket. It sends one request frame for
 * the directory hash given in args[2], then hands both streams to FCFS.deserializationProtocol,
 * which writes the tree into /deser and calls requestFn when it needs further hashes. It finally
 * checks the contents of one file.
 */
package com.fensavio.platform.fcfs;

import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil3.Hex;
import com.fensavio.platform.fcutil3.TestUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class TestClient2 {
    
    public static void main(String[] args) throws Exception {
        FCFS.mkdir("/deser");
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
        byte[] dir1h = Hex.bytes(args[2]);
        TestClient2.requestFn(Arrays.asList(new byte[][]{dir1h}), out);
        // Flushes the buffered first request so the server receives it before this side starts
        // reading the reply.
        out.flush();
        FCFS.deserializationProtocol("/deser", in, out, TestClient2::requestFn);
        socket.close();
        TestUtil.assertEquals("test file 1".getBytes(), FCFS.slurp("/deser/0/dir1a/file1"));
        System.out.println("finished");
    }
    
    public static void requestFn(List<byte[]> hashes, OutputStream out) {
        try {
            System.out.println("requesting hashes: " + hashes.size());
            out.write(1); // frame type
            // The frame length is the hash count times the first hash's length, e.g. two 32-byte
            // hashes give 64, so all hashes are taken to share that length.
            out.write(unsignedBytes(hashes.isEmpty()? 0 : hashes.size() * hashes.get(0).length));
            for (byte[] h : hashes)
                out.write(h);
            U.p("finished requesting");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Encodes d big-endian in four bytes, e.g. 300 becomes 0, 0, 1, 44.
     */
    static byte[] unsignedBytes(int d) {
        byte[] result = new byte[4];
        result[3] = (byte) (255 & d);
        result[2] = (byte) (255 & (d >>>= 8));
        result[1] = (byte) (255 & (d >>>= 8));
        result[0] = (byte) (255 & (d >>>= 8));
        return result;
    }    
}

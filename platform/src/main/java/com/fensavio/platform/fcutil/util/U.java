package com.fensavio.platform.fcutil.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class U {

    public static void p(Object o) {
        System.out.println(o);
    }

    public static String slurpFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String slurpStream(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes());
        }
    }
}

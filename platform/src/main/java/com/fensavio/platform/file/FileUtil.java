package com.fensavio.platform.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileUtil {

    /** Copies the file or folder tree from to the new path to. */
    public static void copyRec(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
    }
}

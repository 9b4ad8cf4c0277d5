package com.fensavio.platform.fcfs.impl;

import com.fensavio.platform.fcdata.Data;
import com.fensavio.platform.fcdata.DataInit;
import com.fensavio.platform.fcfs.impl.overrides.RootHash;
import com.fensavio.platform.fcfs.impl.overrides.Sync;
import com.fensavio.platform.fcutil.util.Time;
import com.fensavio.platform.file.FileUtil;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Ensure data dirs are present and, if not, create them; then open the DBs.
 * Intended to be run on a background thread.
 */
public class FCFSInit1 {

    /** Begin an initialization sequence in a BG thread */
    public static void initBG(CyclicBarrier barrier) {
        new Thread(() -> init(barrier)).start();
    }

    /**
     * Order matters. Dirs must exist before they are synced, RootHash loads only after its data
     * dir is in place, and the barrier comes last so waiters see a ready DB.
     */
    private static void init(CyclicBarrier barrier) {
        DataInit.asInitThread(() -> {
            ensureDirs();
            syncDirs();
            openRootHashDB();
            await1(barrier);
        });
    }

    /**
     * Interruption or a broken barrier becomes a RuntimeException, which ends the init thread.
     */
    private static void await1(CyclicBarrier barrier) {
        try {
            barrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forces RootHash to load and run its static initializer here on the init thread, rather than
     * at first use.
     */
    private static void openRootHashDB() {
        printMs("init1: RootHash", () -> {
            try {
                Class.forName(RootHash.class.getName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void ensureDirs() {
        printMs("init1: ensureDBDir", FCFSInit1::ensureDBDir);
        printMs("init1: ensureChunkDir1", FCFSInit1::ensureChunkDir1);
    }

    /** whether a new DB dir was created */
    private static volatile boolean newDBDir = false;
    /**
     * Counts as new only when the dir did not exist and was copied from the template. An existing
     * dir is left as it is.
     */
    static void ensureDBDir() {
        newDBDir = copyTemplateDir("data/fc_template", Data.getPath());
    }

    /** directory holding the chunks */
    public static Path chunksDir = Data.getPath().resolve("chunks");

    /** whether a new chunk dir was created */
    private static volatile boolean newChunkDir = false;
    
    /** currently does nothing */
    static void ensureChunkDir1() {
    }

    /**
     * Syncs the data dir and its ancestors if a new dir was created
     */
    private static void syncDirs() {
        // Skipped when nothing was created, so a normal start does no sync walk.
        syncFullIfChanged(newDBDir || newChunkDir, Data.getPath());
    }

    /**
     * Copies a new dir from a template, unless the destination already exists.
     * @return whether a new dir was created
     */
    private static boolean copyTemplateDir(String template, Path dest) {
        try {
            // Anything already at dest counts as present, even if it is empty or incomplete.
            if (dest.toFile().exists()) return false;
            FileUtil.copyRec(FileSystems.getDefault().getPath(template), dest);
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void printMs(String title, Runnable r) {
        Time.printMillisecondsToRun(title, r);
    }

    /** calls syncFile1 and osSyncDir1 on files and directories beneath the 
     * given dir, inclusive */
    private static void syncDir(Path dir) {
        try {
            // Directories are synced after their contents (post-visit), so entries are on disk
            // before the directory that lists them.
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    syncFile1(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Sync.osSyncDir1(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Forces the file's contents to disk */
    private static void syncFile1(Path file) {
        try {
            // Opened for WRITE only to get a channel. force(false) flushes the data but need not
            // flush metadata.
            try (FileChannel c = FileChannel.open(file, StandardOpenOption.WRITE)) {
                c.force(false);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Call osSyncDir1 for the dir and above, up to the root */
    private static void anchorDir1(Path path) {
        if (!path.isAbsolute()) anchorDir1(path.toAbsolutePath());
        Sync.osSyncDir1(path);
        // Syncing each ancestor makes the new dir's entry durable in its parent, up to the root.
        Path parent = path.getParent();
        if (parent != null) anchorDir1(parent);
    }

    private static void syncFullIfChanged(boolean changed, Path dir) {
        if (changed) {
            // Contents first, then the chain of directories above.
            syncDir(dir);
            anchorDir1(dir);
        }
    }

}

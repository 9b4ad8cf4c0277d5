package com.fensavio.platform.fcfs;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fc.registry.FCRegistry;
import com.fensavio.platform.file.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * What a run wrote and synced is there in the next run. Each run is a JVM of its own, one after the
 * other, in a working folder of its own.
 */
public class FCFSRestartTest extends TestCase {

    public void testFileSurvivesRestart() throws Exception {
        Path work = workDir();
        assertTrue(run(work, FCFSRestartTest.class, "write").contains("written"));
        assertTrue(run(work, FCFSRestartTest.class, "read").contains("read: survives"));
    }

    /** A new working folder with the bundles and the store's template, and no store yet. */
    public static Path workDir() throws Exception {
        Path work = Files.createTempDirectory("fcfs-restart");
        Files.createDirectories(work.resolve("data"));
        Files.createSymbolicLink(work.resolve("data/lib"), Paths.get("data/lib").toAbsolutePath());
        FileUtil.copyRec(Paths.get("data/fc_template"), work.resolve("data/fc_template"));
        return work;
    }

    /** Runs main's main(mode) in a JVM of its own in dir, and gives what it printed. */
    public static String run(Path dir, Class<?> main, String mode) throws Exception {
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName(), mode)
                .directory(dir.toFile()).redirectErrorStream(true).start();
        assertTrue("the JVM must end when main returns", p.waitFor(120, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    public static void main(String[] args) {
        FilesystemFC fs = FCRegistry.getAppFS(0, "x");
        if (args[0].equals("write")) {
            fs.dumpS("survives", "/f");
            FilesystemFC.sync();
            System.out.println("written");
        } else {
            System.out.println("read: " + fs.slurpS("/f"));
        }
    }
}

/*
 * Forces a Lisp FileStream's data to disk by reaching its FileChannel through two private fields.
 * Directory syncing is installed only on non-Windows systems, where the directory is opened and
 * forced. The OS variant is chosen once from the os.name property when the class loads.
 */
package com.fensavio.platform.fcfs.impl.overrides;

import com.fensavio.platform.fcfs.impl.Lisp;
import com.fensavio.platform.fcutil.lisputil.JavaUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.armedbear.lisp.FileStream;
import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Pathname;
import org.armedbear.lisp.Symbol;
import org.armedbear.lisp.util.RandomAccessCharacterFile;

/**
 * Installs OS-SYNC and OS-SYNC-DIR, which sync to disk through the Java API.
 */
public class Sync {

    /**
     * Private ABCL fields read by reflection: a FileStream's racf object and that object's fcn
     * channel.
     */
    private static final Field fcnField =
            JavaUtil.privField(RandomAccessCharacterFile.class, "fcn");
    private static final Field racfField = JavaUtil.privField(FileStream.class, "racf");

    private static Sync instance = new Sync();

    private static OS os;
    static {
        // Windows gets the base OS, whose methods do nothing, so OS-SYNC-DIR is not installed here
        // and osSyncDir1 has no effect.
        os = isWindowsOS() ? new WindowsOS() : new UnixOS();
    }

    private static boolean isWindowsOS() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static void initialize() {
        Lisp.fcfsSym("OS-SYNC").setSymbolFunction(new Function() {
            @Override
            public LispObject execute(LispObject fileStream) {
                // The cast fails for anything but a FileStream; the stream itself is returned.
                instance.osSync((FileStream) fileStream);
                return fileStream;
            }
        });
        os.installOSSyncDirFn();
    }

    private void osSync(FileStream s) {
        try {
            final RandomAccessCharacterFile raf = (RandomAccessCharacterFile) racfField.get(s);
            final FileChannel c = (FileChannel) fcnField.get(raf);
            // false forces file content but not metadata; reflection and I/O failures are rethrown
            // unchecked.
            c.force(false);
        } catch (IllegalArgumentException | IllegalAccessException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void osSyncDir1(Path path) {
        os.syncDir1(path);
    }

    static class OS {
        void installOSSyncDirFn() {}

        void syncDir1(Path path) {}
    }

    static class WindowsOS extends OS {}

    static class UnixOS extends OS {

        @Override
        void installOSSyncDirFn() {
            Lisp.fcfsSym("OS-SYNC-DIR").setSymbolFunction(new Function() {
                @Override
                public LispObject execute(LispObject dir) {
                    UnixOS.this.osSyncDir((Pathname) dir);
                    return dir;
                }
            });
        }

        private void osSyncDir(Pathname dir) {
            // Uses only the directory part of the pathname, so a file pathname syncs its
            // containing directory.
            syncDir1(FileSystems.getDefault()
                    .getPath((String) Symbol.DIRECTORY_NAMESTRING.execute(dir).javaInstance()));
        }

        @Override
        void syncDir1(Path path) {
            // The directory is opened read-only and forced so that entries created or renamed in
            // it reach the disk; a failure is rethrown unchecked.
            try (FileChannel c = FileChannel.open(path, StandardOpenOption.READ)) {
                c.force(false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}

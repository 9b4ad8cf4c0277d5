/*
 * Starts a manual test of the file explorer UI. It first seeds a fresh FilesystemFC with one small
 * file, then hands that same instance to each UI launch.
 */
package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcdev.HotSwapClassLoader;

import java.io.IOException;

class TestFileExplorer {
  public static void main(String[] args) throws Exception {
    FilesystemFC fs = initFS();
    relaunch(fs);
  }

  public static FilesystemFC initFS() {
    FilesystemFC fs = FilesystemFC.newInstance();
    try {
      fs.dump("hallo".getBytes(), "/file1.txt");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return fs;
  }

  public static void relaunch(FilesystemFC fs) {
    try {
      // The UI class is loaded through a HotSwapClassLoader for this package and invoked by
      // reflection, so it cannot be referenced directly as a type here. Passing the same fs keeps
      // its contents across relaunches; setAccessible lets the call reach the package-private
      // class.
      Class<?> myClass = new HotSwapClassLoader("com.fensavio.platform.fc.fs.impl.fileexplorer")
              .loadClass("com.fensavio.platform.fc.fs.impl.fileexplorer.TestFileExplorerUI");
      java.lang.reflect.Method launch = myClass.getMethod("launch", FilesystemFC.class);
      launch.setAccessible(true);
      launch.invoke(null, fs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

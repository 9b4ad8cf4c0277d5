/*
 * Drives the explorer UI on a new volume that holds /file1.txt. It finds the local explorer window
 * by its title and uses its list, info area and buttons on the event thread, then checks the
 * results against the volume. The chooser test opens a modal dialog and cancels it. tearDown
 * disposes every window before deleting the volume.
 */
package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fc.fs.FileExplorer;
import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.Header;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/** The explorer window and the chooser on a volume holding /file1.txt; they need a display. */
public class ExplorerTest extends TestCase {
    private FilesystemFC fs;

    @Override
    protected void setUp() throws Exception {
        fs = FilesystemFC.newInstance();
        fs.dump("hallo".getBytes(), "/file1.txt");
    }

    @Override
    protected void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        fs.delete();
    }

    public void testListingHeaderAndMkdir() throws Exception {
        FileExplorer.exploreLocal(fs);
        // Results are copied out of the event-thread block and asserted afterwards on the test
        // thread.
        String[] seen = new String[3];
        SwingUtilities.invokeAndWait(() -> {
            Explorer e = (Explorer) ((JFrame) window("fc explorer: local")).getContentPane().getComponent(0);
            seen[0] = e.entries.toString();
            e.list.setSelectedIndex(0);
            seen[1] = e.info.getText();
            e.name.setText("d1");
            button(e, "mkdir name").doClick();
            seen[2] = e.entries.toString();
        });
        assertEquals("[file1.txt]", seen[0]);
        // Selecting the first entry fills the info text, which must contain FILE and the value
        // fs.fcNameiHex gives for the path.
        assertTrue(seen[1], seen[1].contains("FILE") && seen[1].contains(fs.fcNameiHex("/file1.txt")));
        assertEquals("[d1, file1.txt]", seen[2]);
        assertEquals(Header.EntityType.DIR, fs.loadHeader("/d1").type());
    }

    public void testChooserCancelGivesNull() throws Exception {
        CompletableFuture<String> chosen = new CompletableFuture<>();
        // choose blocks while its modal dialog is open, so it is started with invokeLater and its
        // result comes back through the future.
        SwingUtilities.invokeLater(() -> chosen.complete(FileExplorer.choose(null, fs, false)));
        // Runs inside the modal dialog's event loop.
        SwingUtilities.invokeAndWait(() -> button((Explorer) ((JDialog) window("fc open")).getContentPane()
                .getComponent(0), "cancel").doClick());
        assertNull(chosen.get(10, TimeUnit.SECONDS));
    }

    /**
     * Returns the first visible window with this title. Any window that is not a JFrame is cast to
     * JDialog.
     */
    private static Window window(String title) {
        for (Window w : Window.getWindows())
            if (w.isVisible() && (w instanceof JFrame f ? f.getTitle() : ((JDialog) w).getTitle()).equals(title))
                return w;
        throw new AssertionError("no window " + title);
    }

    private static JButton button(Explorer e, String label) {
        for (Component c : e.buttons.getComponents())
            if (((JButton) c).getText().equals(label)) return (JButton) c;
        throw new AssertionError("no button " + label);
    }
}

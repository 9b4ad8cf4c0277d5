/*
 * Opens the database editor on a new neutral database that holds one table with one row. On the
 * event thread it types a query into the input area and clicks the query button, then polls the
 * output area until text appears and checks the printed rows. The frame is passed out through a
 * future so the test can wait until open has made it, and can dispose of it afterwards.
 */
package com.fensavio.platform.fc.db;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/** The editor on a DatabaseFC prints a query's rows in its output area; needs a display. */
public class DatabaseEditorTest extends TestCase {

    public void testQueryRowsInOutput() throws Exception {
        DatabaseFC db = DatabaseFC.newNeutralDB();
        CompletableFuture<JFrame> frame = new CompletableFuture<>();
        try {
            db.executeUpdate("create table t(a int)");
            db.executeUpdate("insert into t values(1)");
            // The frame supplier records the frame it creates in the future before returning it.
            DatabaseEditor.open(() -> {
                frame.complete(new JFrame());
                return frame.getNow(null);
            }, () -> db, text -> {});
            frame.get(10, TimeUnit.SECONDS);
            // The areas are input, then output; this runs after open has filled the frame.
            List<JTextArea> areas = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : components(frame.getNow(null), new ArrayList<>())) {
                    if (c instanceof JTextArea a) areas.add(a);
                    if (c instanceof AbstractButton b && b.getText().equals("query local node")) {
                        areas.get(0).setText("select * from t");
                        b.doClick();
                    }
                }
            });
            String[] text = {""};
            // Polls up to 100 times at 100 ms each, about ten seconds, and reads the output area
            // on the event thread until it is no longer empty.
            for (int i = 0; i < 100 && text[0].isEmpty(); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> text[0] = areas.get(1).getText());
            }
            assertEquals(String.join(System.lineSeparator(), "A:", "----", "1:"), text[0]);
        } finally {
            // thenAccept disposes only if the future was completed, so a failure before open has
            // nothing to dispose.
            frame.thenAccept(JFrame::dispose);
            db.delete();
        }
    }

    private static List<Component> components(Container c, List<Component> out) {
        for (Component x : c.getComponents()) {
            out.add(x);
            if (x instanceof Container k) components(k, out);
        }
        return out;
    }
}

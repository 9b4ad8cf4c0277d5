/*
 * Shows a small Swing window for trying out the explorer dialogs by hand against a shared
 * FilesystemFC. One button row opens the standard Java file chooser and another opens the
 * FileExplorer dialogs. Every button reports to the single actionPerformed, which dispatches by
 * event source. The chosen path, or a cancel message, is printed through U.p. The relaunch button
 * disposes this window and asks TestFileExplorer to load a fresh UI over the same file system.
 */
package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fc.fs.FileExplorer;
import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcutil.util.U;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class TestFileExplorerUI implements ActionListener {
  private JFrame frame;
  private JFileChooser fileChooser;
  private JButton javaOpenButton;
  private JButton javaSaveButton;
  private FilesystemFC fs;
  private JButton fcOpenButton;
  private JButton fcSaveButton;
  private JButton fcExploreLocalButton;
  private JButton fcExploreSharedButton;
  private JButton relaunchButton;

  public static void launch(FilesystemFC fs) {
    // The frame is built and shown on the Swing event thread, as Swing requires.
    SwingUtilities.invokeLater(() -> new TestFileExplorerUI(fs).frame.setVisible(true));
  }

  public TestFileExplorerUI(FilesystemFC fs) {
    this.fs = fs;
    build();
  }

  void build() {
    frame = new JFrame();
    frame.setBounds(100, 100, 450, 300);
    // Closing the window ends the whole JVM. The relaunch path uses dispose instead, which does
    // not trigger this exit.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JPanel javaPanel = new JPanel();
    panel.add(javaPanel);

    JPanel fcPanel = new JPanel();
    panel.add(fcPanel);

    frame.add(panel);

    javaOpenButton = makeButton(javaPanel, "java open...");
    javaSaveButton = makeButton(javaPanel, "java save...");
    fcOpenButton = makeButton(fcPanel, "fc open...");
    fcSaveButton = makeButton(fcPanel, "fc save...");
    fcExploreLocalButton = makeButton(fcPanel, "fc explore local...");
    fcExploreSharedButton = makeButton(fcPanel, "fc explore shared...");
    relaunchButton = makeButton(panel, "relaunch");

    fileChooser = new JFileChooser();
  }

  JButton makeButton(JPanel parent, String label) {
    JButton result = new JButton(label);
    result.addActionListener(this);
    parent.add(result);
    return result;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    int choice = -1; // -1 for none; JFileChooser.APPROVE_OPTION returns 0
    if (source.equals(relaunchButton)) {
      frame.dispose();
      TestFileExplorer.relaunch(fs);
    } else if (source.equals(javaOpenButton)) {
      choice = fileChooser.showOpenDialog(frame);
    } else if (source.equals(javaSaveButton)) {
      choice = fileChooser.showSaveDialog(frame);
    } else if (source.equals(fcExploreLocalButton)) {
      FileExplorer.exploreLocal(fs);
    } else if (source.equals(fcExploreSharedButton)) {
      FileExplorer.exploreShared(fs);
    } else {
      // Only fcOpenButton and fcSaveButton reach this branch. The dialog opens in save mode
      // exactly when the save button was pressed, and a null result means the user cancelled.
      String path = FileExplorer.choose(frame, fs, source == fcSaveButton);
      U.p(path==null ? "fc choose cancelled" : path);
    }

    // choice stays -1 for every branch that opened no Java chooser, so nothing is printed for
    // those buttons.
    if (choice == JFileChooser.APPROVE_OPTION) {
      U.p(fileChooser.getSelectedFile().getAbsolutePath());
    } else if (choice == JFileChooser.CANCEL_OPTION) {
      U.p("cancelled");
    }
  }
}

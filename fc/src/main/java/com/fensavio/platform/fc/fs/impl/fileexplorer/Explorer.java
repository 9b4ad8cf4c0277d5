package com.fensavio.platform.fc.fs.impl.fileexplorer;

import com.fensavio.platform.fc.fs.FilesystemFC;
import com.fensavio.platform.fcfs.Header;
import com.fensavio.platform.fcutil.lisputil.JavaUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HexFormat;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One folder of a Model in a panel: its path with an "up" button, its entries (a double click on a
 * folder goes into it), a name field (the selected entry's name, or typed) and an info area with
 * the selected entry's header and hash, or the stack trace of a failed operation. The window and
 * the chooser add their buttons below.
 */
public class Explorer extends JPanel {
  private static final long serialVersionUID = 1L;

  /** A window over fs with a button for each operation of the Model. */
  public static void explore(FilesystemFC fs, String title) {
    SwingUtilities.invokeLater(() -> {
      Explorer e = new Explorer(new FilesystemModel(fs));
      e.button("mkdir name", () -> e.m.mkdir(e.typed()));
      e.button("copy to name", () -> e.m.cp(e.selected(), e.typed()));
      e.button("delete", () -> e.m.rm(e.selected()));
      e.button("export...", () -> {
        File dir = e.local(JFileChooser.DIRECTORIES_ONLY);
        if (dir != null) e.m.exportRec(e.selected(), new File(dir, e.list.getSelectedValue()).getPath());
      });
      e.button("import...", () -> {
        File f = e.local(JFileChooser.FILES_AND_DIRECTORIES);
        if (f != null) e.m.importRec(f.getPath(), e.path(f.getName()));
      });
      JFrame frame = new JFrame(title);
      frame.add(e);
      frame.pack();
      frame.setVisible(true);
    });
  }

  /** A modal dialog; the path in the name field when confirmed, null when cancelled or closed. */
  public static String choose(Component parent, FilesystemFC fs, boolean save) {
    Explorer e = new Explorer(new FilesystemModel(fs));
    JDialog d = new JDialog((Window) null, save ? "fc save" : "fc open", Dialog.ModalityType.APPLICATION_MODAL);
    String[] chosen = {null};
    e.button(save ? "save" : "open", () -> {
      chosen[0] = e.typed();
      d.dispose();
    });
    e.button("cancel", d::dispose);
    d.add(e);
    d.pack();
    d.setLocationRelativeTo(parent);
    d.setVisible(true);
    return chosen[0];
  }

  final Model m;
  String dir = "/";
  final JLabel where = new JLabel();
  final DefaultListModel<String> entries = new DefaultListModel<>();
  final JList<String> list = new JList<>(entries);
  final JTextField name = new JTextField(30);
  final JTextArea info = new JTextArea(6, 40);
  final JPanel buttons = new JPanel();

  Explorer(Model m) {
    this.m = m;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JPanel top = new JPanel();
    add(top);
    add(new JScrollPane(list));
    add(name);
    add(new JScrollPane(info));
    add(buttons);
    top.add(where);
    button(top, "up", () -> dir = dir.substring(0, Math.max(1, dir.lastIndexOf('/'))));
    list.addListSelectionListener(ev -> showSelected());
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent ev) {
        if (ev.getClickCount() == 2 && list.getSelectedValue() != null) run(() -> {
          if (m.loadHeader(selected()).type() == Header.EntityType.DIR) dir = selected();
          refresh();
        });
      }
    });
    run(this::refresh);
  }

  void button(String label, Runnable action) {
    button(buttons, label, action);
  }

  /** A press runs the action, then lists the folder again. */
  private void button(JPanel panel, String label, Runnable action) {
    JButton b = new JButton(label);
    b.addActionListener(ev -> run(() -> {
      action.run();
      refresh();
    }));
    panel.add(b);
  }

  /** A failure shows its stack trace in the info area. */
  private void run(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException ex) {
      info.setText(JavaUtil.stackTrace(ex));
      info.setCaretPosition(0);
    }
  }

  private void refresh() {
    where.setText(dir);
    info.setText("");
    entries.clear();
    entries.addAll(new TreeSet<>(m.ls(dir)));
  }

  private void showSelected() {
    if (list.getSelectedValue() == null) return;
    name.setText(list.getSelectedValue());
    run(() -> {
      Header h = m.loadHeader(selected());
      info.setText(selected() + "\n" + h.type() + ", depth " + h.depth() + ", size " + h.entityPlusMetadataSize()
              + " (metadata " + h.metadataSize() + "), tree " + h.treeSize()
              + "\nhash " + HexFormat.of().formatHex(m.fcNamei(selected())));
    });
  }

  String path(String n) {
    return n.startsWith("/") ? n : (dir.equals("/") ? "" : dir) + "/" + n;
  }

  /** The typed path, relative to the folder shown unless it starts with "/"; the folder when empty. */
  String typed() {
    String n = name.getText().trim();
    return n.isEmpty() ? dir : path(n);
  }

  String selected() {
    if (list.getSelectedValue() == null) throw new IllegalStateException("no entry selected");
    return path(list.getSelectedValue());
  }

  private File local(int mode) {
    JFileChooser c = new JFileChooser();
    c.setFileSelectionMode(mode);
    return c.showDialog(this, "ok") == JFileChooser.APPROVE_OPTION ? c.getSelectedFile() : null;
  }
}

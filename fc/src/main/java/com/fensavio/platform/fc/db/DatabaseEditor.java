/*
 * Builds a Swing panel where SQL typed into an input area is either handed to a DBExec callback or
 * run as a query against the Database that a DBSource supplies. open schedules window creation on
 * the Swing event thread and, once the window is shown, asks ReflectUtil to load DatabaseFC in the
 * background. Queries run on a fresh thread and are rendered to colon-separated text; that text,
 * or a stack trace, is posted back to the event thread for the output area. Both buttons ignore
 * blank input and clear the output before acting.
 */
package com.fensavio.platform.fc.db;

import com.fensavio.platform.fcutil.lisputil.JavaUtil;
import com.fensavio.platform.reflect.ReflectUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class DatabaseEditor extends JPanel {
    public static void open(WindowMaker w, DBSource dbSource, DBExec dbExec) {
        SwingUtilities.invokeLater(() -> open1(w, dbSource, dbExec));
    }

    /**
     * Order matters: the panel is built before it is added, and pack sizes the window to the built
     * components before it is shown.
     */
    private static void open1(WindowMaker w, DBSource dbSource, DBExec dbExec) {
        Window win = w.make();
        DatabaseEditor editor = new DatabaseEditor(dbSource, dbExec);
        editor.build();
        win.add(editor);
        win.pack();
        win.setVisible(true);
        bgLoadDatabaseFCClass();
    }

    private static void bgLoadDatabaseFCClass() {
        ReflectUtil.loadClassBG(DatabaseFC.class);
    }

    private static final long serialVersionUID = 1L;

    private DBSource dbSource;
    private DBExec dbExec;

    private DatabaseEditor(DBSource dbSource, DBExec dbExec) {
        this.dbSource = dbSource;
        this.dbExec = dbExec;
    }

    private JTextArea input;
    private JTextArea output;

    private void build() {
        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
        inputPanel.add(new JLabel("input"));
        inputPanel.add(new JScrollPane(input = new JTextArea(5, 40)));
        // add returns its argument, so the cast yields the new nested panel that holds the two
        // buttons.
        JPanel buttons = (JPanel) inputPanel.add(new JPanel());
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        JButton update;
        buttons.add(update = new JButton("update all nodes"));
        JButton query;
        buttons.add(query = new JButton("query local node"));
        update.addActionListener(this::updateButtonPressed);
        query.addActionListener(this::queryButtonPressed);

        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.Y_AXIS));
        outputPanel.add(new JLabel("output"));
        outputPanel.add(new JScrollPane(output = new JTextArea(10, 40)));

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inputPanel, outputPanel);
        splitPane.setResizeWeight(0.5);
        add(splitPane);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /**
     * Runs on the event thread and passes the text straight to the callback, so how long the
     * update takes is up to the DBExec.
     */
    private void updateButtonPressed(ActionEvent e) {
        String text = sqlText();
        if (text.isEmpty()) return;
        clearOutput();
        dbExec.execute(text);
    }

    private void queryButtonPressed(ActionEvent e) {
        String text = sqlText();
        if (text.isEmpty()) return;
        clearOutput();
        // The query goes to a new thread so a slow query does not freeze the event thread.
        new Thread(() -> executeQuery1(text)).start();
    }

    private void clearOutput() {
        output.setText("");
    }

    private void executeQuery1(String text) {
        String result = executeQuery2(text);
        SwingUtilities.invokeLater(() -> output.setText(result));
    }

    private String executeQuery2(String text) {
        try {
            return executeQuery3(text);
        } catch (SQLException | RuntimeException e) {
            // A failure is shown to the user as stack trace text rather than propagating off the
            // worker thread.
            return JavaUtil.stackTrace(e);
        }
    }

    private String executeQuery3(String text) throws SQLException {
        return printResults(getDB().executeQuery(text));
    }

    private Database getDB() {
        return dbSource.getDB();
    }

    private static final String lf = System.getProperty("line.separator");

    /**
     * The result set is closed even when formatting throws.
     */
    private String printResults(ResultSet rs) throws SQLException {
        try {
            return printResults1(rs);
        } finally {
            rs.close();
        }
    }

    /**
     * Writes a header of column labels, then a ---- line, then one line per row, with every value
     * followed by a colon; JDBC columns are 1-based, hence i + 1. For columns A and B and one row
     * (1, x), the output is A:B:, ----, 1:x: on three lines.
     */
    private String printResults1(ResultSet rs) throws SQLException {
        StringBuilder result = new StringBuilder();
        ResultSetMetaData m = rs.getMetaData();
        int c = m.getColumnCount();
        for (int i = 0; i < c; i++) {
            result.append(m.getColumnLabel(i + 1)).append(':');
        }
        result.append(lf).append("----");
        while (rs.next()) {
            result.append(lf);
            for (int i = 0; i < c; i++) {
                result.append(rs.getObject(i + 1)).append(':');
            }
        }
        return result.toString();
    }

    private String sqlText() {
        return input.getText().trim();
    }

    public interface DBSource {
        Database getDB();
    }

    public interface DBExec {
        void execute(String text);
    }

    public interface WindowMaker {
        Window make();
    }
}

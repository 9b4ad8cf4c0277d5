package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fc.db.DatabaseEditor;
import com.fensavio.platform.fc.db.DatabaseFC;

import java.sql.SQLException;

import javax.swing.JFrame;

/**
 * Opens a DatabaseEditor on a new DatabaseFC: "update all nodes" runs the text as an update on it,
 * "query local node" queries it. Closing the window ends the program.
 */
public class TestDatabaseEditor {
	public static void main(String[] args) {
		DatabaseFC db = DatabaseFC.newNeutralDB();
		DatabaseEditor.open(() -> {
			JFrame frame = new JFrame("DatabaseEditor");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			return frame;
		}, () -> db, text -> {
			try {
				db.executeUpdate(text);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
	}
}

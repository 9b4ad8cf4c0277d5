/*
 * Provides a Database backed by its own on-disk store, with each new instance in a fresh numbered
 * directory under data/nonfcdb; queries open a dedicated connection and updates are delegated to
 * DB.
 */
package com.fensavio.platform.fc.db;

import com.fensavio.platform.fc.db.impl.Seq;
import com.fensavio.platform.fcdb.impl.FCResultSet;
import com.fensavio.platform.fcutil.persistence.impl.disk.ConnectionPool;
import com.fensavio.platform.fcutil.persistence.impl.disk.DB;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseNonFC implements Database {
  public static DatabaseNonFC newInstance() {
    try {
      Path baseDir = FileSystems.getDefault().getPath("data/nonfcdb");
      File dbDir = baseDir.resolve("" + Seq.next()).toFile();
      return new DatabaseNonFC(dbDir, new DB(new ConnectionPool(dbDir)));
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private File dbDir;
  private DB db;

  public DatabaseNonFC(File dbDir, DB db) {
    this.dbDir = dbDir;
    this.db = db;
  }

  /**
   * Each query gets its own connection and statement, and closeOnCompletion makes the statement
   * close once its result set is closed; the connection is handed to FCResultSet. If anything
   * throws before that point, both are closed here and the error is rethrown.
   */
  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    Connection conn = null;
    Statement st = null;
    try {
      conn = db.createConn();
      st = conn.createStatement();
      st.closeOnCompletion();
      return new FCResultSet(conn, null, st.executeQuery(sql));
    } catch (SQLException e) {
      db.closeQuietly(st);
      db.closeQuietly(conn);
      throw e;
    }
  }

  @Override
  public void executeUpdate(String sql) throws SQLException {
    db.execUpdate(sql);
  }

  /**
   * Derby signals a successful shutdown by throwing SQLException, so the fields are cleared only
   * in the catch; a second call finds dbDir null and does nothing.
   */
  @Override
  public void delete() {
    if (dbDir != null) {
      try {
        DriverManager.getConnection(String.format("jdbc:derby:%s;shutdown=true", dbDir)).close();
      } catch (SQLException expected) {
        dbDir = null;
        db = null;
      }
    }
  }
}

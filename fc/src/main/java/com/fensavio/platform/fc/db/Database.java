/*
 * Minimal contract for an SQL store: run a query, run an update, and discard the store.
 */
package com.fensavio.platform.fc.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Database {
  ResultSet executeQuery(String sql) throws SQLException;

  void executeUpdate(String sql) throws SQLException;

  void delete();
}

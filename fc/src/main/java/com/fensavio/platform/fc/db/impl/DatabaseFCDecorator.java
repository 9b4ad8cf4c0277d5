/*
 * Forwards every DatabaseFC operation to whatever delegate() returns, so subclasses only choose
 * the target and override what they need. Because delegate() is consulted on each call, a subclass
 * can swap its target between calls.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.db.DatabaseFC;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DatabaseFCDecorator extends DatabaseFC {
  protected abstract DatabaseFC delegate();

  /**
   * When the decorator is collected, it deletes its target and swallows any error, so a handle
   * that was never deleted still releases its database.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      delete();
    } catch (Throwable ignored) {

    } finally {
      super.finalize();
    }
  }

  public long _getId() {
    return delegate()._getId();
  }

  public void delete() {
    delegate().delete();
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    return delegate().executeQuery(sql);
  }

  public void executeUpdate(String sql) throws SQLException {
    delegate().executeUpdate(sql);
  }

  public void _executeUpdateNoRename(String sql) throws SQLException {
    delegate()._executeUpdateNoRename(sql);
  }

  public void _copyFrom2(FCDataInputStream inStream) {
    delegate()._copyFrom2(inStream);
  }

  /**
   * Returns the delegate's copy rather than a new decorator; DatabaseFCHolder wraps this result,
   * and DatabaseFCCoW overrides copy.
   */
  public DatabaseFC copy() {
    return delegate().copy();
  }

  public void copyTo(FCDataOutputStream outStream) throws IOException {
    delegate().copyTo(outStream);
  }

  public void copyFrom(FCDataInputStream inStream) throws IOException {
    delegate().copyFrom(inStream);
  }

  @Override
  public boolean _isValid() {
    return delegate()._isValid();
  }

  @Override
  public void _setValid(boolean b) {
    delegate()._setValid(b);
  }

  @Override
  public Integer _getVersion() {
    return delegate()._getVersion();
  }

  @Override
  public void _setVersion(Integer version) {
    delegate()._setVersion(version);
  }
}

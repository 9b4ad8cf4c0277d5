/*
 * Represents one database of a family as an id whose current version lives in the family's version
 * map; queries and updates run against that version in the family's FCDB. A valid flag, cleared on
 * delete, makes later operations fail with IllegalStateException, and delete frees the version at
 * most once.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FCDataOutputStream;
import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fcdb.FCDB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DatabaseFCImpl extends DatabaseFC {
  private final DatabaseFCFamily family;
  protected long id;
  protected boolean valid = true;

  public DatabaseFCImpl(DatabaseFCFamily fam, long id) {
    family = fam;
    this.id = id;
  }

  @Override
  public synchronized long _getId() {
    return id;
  }

  @Override
  public synchronized boolean _isValid() {
    return valid;
  }

  @Override
  public synchronized void _setValid(boolean valid) {
    this.valid = valid;
  }

  @Override
  public Integer _getVersion() {
    return versions().get(_getId());
  }

  @Override
  public void _setVersion(Integer v) {
    versions().put(_getId(), v);
  }

  /**
   * Clones the current version into two children: this database moves to the first, and the copy,
   * under a new id, gets the second, so neither of them keeps writing to the old version.
   */
  public synchronized DatabaseFCImpl copy() {
    ensureValid();
    try {
      int[] children = fcdb().cloneDatabase(_getVersion());
      _setVersion(children[0]);
      return newInstance(family, children[1]);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Draws a new id from Seq and records its version in the family map before building the handle.
   */
  public static DatabaseFCImpl newInstance(DatabaseFCFamily fam, int version) {
    long id = Seq.next();
    fam._getVersions().put(id, version);
    return new DatabaseFCImpl(fam, id);
  }

  /**
   * The flag flips under the lock, but the FCDB delete runs outside it; only the call that saw
   * valid as true removes the version entry and deletes it.
   */
  @Override
  public void delete() {
    boolean deleted = false;
    synchronized (this) {
      if (valid) {
        deleted = true;
        valid = false;
      }
    }
    if (deleted) fcdb().deleteDatabase(versions().remove(id));
  }

  @Override
  protected synchronized void finalize() throws Throwable {
    try {
      if (valid) delete();
    } catch (Throwable ignored) {

    } finally {
      super.finalize();
    }
  }

  @Override
  public synchronized void copyTo(FCDataOutputStream outStream) {
    ensureValid();
    fcdb().exportDatabase(outStream, _getVersion());
  }

  /**
   * Imports into a fresh template copy, swaps versions and valid flags with it, and then deletes
   * that copy; by then the copy holds this database's old version, so the old contents are freed.
   */
  @Override
  public synchronized void copyFrom(FCDataInputStream inStream) {
    ensureValid();
    DatabaseFC d = family.newInstance();
    d._copyFrom2(inStream);
    swapWith(d);
    d.delete();
  }

  @Override
  public void _copyFrom2(FCDataInputStream inStream) {
    fcdb().importDatabase(inStream, _getVersion());
  }

  private void swapWith(DatabaseFC other) {
    int versionTmp = _getVersion();
    boolean validTmp = valid;
    _setVersion(other._getVersion());
    valid = other._isValid();
    other._setVersion(versionTmp);
    other._setValid(validTmp);
  }

  @Override
  public synchronized ResultSet executeQuery(String sql) throws SQLException {
    ensureValid();
    return fcdb().executeQuery(_getVersion(), sql);
  }

  @Override
  public synchronized void executeUpdate(String sql) throws SQLException {
    ensureValid();
    fcdb().executeUpdate(_getVersion(), sql);
  }

  @Override
  public synchronized void _executeUpdateNoRename(String sql) throws SQLException {
    ensureValid();
    fcdb().executeUpdateNoRename(_getVersion(), sql);
  }

  private synchronized void ensureValid() {
    if (!valid) {
      throw new IllegalStateException("this db has already been deleted");
    }
  }

  private FCDB fcdb() {
    return family._getFCDB();
  }

  private Map<Long, Integer> versions() {
    return family._getVersions();
  }

}

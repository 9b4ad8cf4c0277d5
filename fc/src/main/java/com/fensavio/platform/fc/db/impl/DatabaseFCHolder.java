/*
 * Counts the handles sharing one DatabaseFC and deletes it only when the last handle lets go. A
 * new holder starts at zero and is raised to one by the DatabaseFCCoW that takes it. copyForWrite
 * on a count of 2 returns a fresh copy at 1 and leaves this holder at 1.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fc.db.DatabaseFC;

public class DatabaseFCHolder extends DatabaseFCDecorator {
  private final DatabaseFC delegate;
  private int refs;

  public DatabaseFCHolder(DatabaseFC delegate) {
    this.setRefs(0);
    this.delegate = delegate;
  }

  private synchronized void setRefs(int refs) {
    this.refs = refs;
  }

  @Override
  protected DatabaseFC delegate() {
    return delegate;
  }

  synchronized DatabaseFCHolder incRefs() {
    refs++;
    return this;
  }

  public synchronized DatabaseFCHolder copy() {
    return new DatabaseFCHolder(super.copy());
  }

  synchronized DatabaseFCHolder copyForWrite() {
    if (refs > 1) {
      DatabaseFCHolder result = copy();
      result.refs = 1;
      refs--;
      return result;
    }
    return this;
  }

  public synchronized void delete() {
    if (--refs == 0) super.delete();
  }
}

/*
 * Gives each handle copy-on-write behaviour over a shared, reference-counted DatabaseFCHolder.
 * copy creates another handle on the same holder and raises its count. Each mutating call first
 * runs cow, which swaps in a private holder when the current one is shared, and observers are told
 * through ASPECT_ID whenever the holder changes. Reads such as executeQuery go through the
 * inherited decorator straight to the current holder.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fc.registry.ResourceList;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseFCCoW extends DatabaseFCDecorator {
    private DatabaseFCHolder holder;

    public DatabaseFCCoW(DatabaseFCHolder holder) {
        setHolder(holder.incRefs());
    }

    /**
     * Notifies only when the holder actually changes, so a write on an unshared holder stays
     * silent.
     */
    private synchronized DatabaseFCHolder setHolder(DatabaseFCHolder h) {
        if (h != holder) {
            holder = h;
            setChanged();
            notifyObservers(ResourceList.ASPECT_ID);
        }

        return holder;
    }

    private synchronized DatabaseFCHolder cow() {
        return setHolder(holder.copyForWrite());
    }

    @Override
    protected synchronized DatabaseFC delegate() {
        return holder;
    }

    public synchronized DatabaseFC copy() {
        return new DatabaseFCCoW(holder);
    }

    /**
     * Detaches before notifying and releases the holder last; calling it again is a no-op.
     */
    @Override
    public synchronized void delete() {
        if (holder == null) return;
        DatabaseFCHolder h = holder;
        holder = null;
        setChanged();
        notifyObservers(ResourceList.ASPECT_DELETED);
        h.delete();
    }

    @Override
    public long _getId() {
        return cow()._getId();
    }

    @Override
    public void copyFrom(FCDataInputStream inStream) throws IOException {
        cow().copyFrom(inStream);
    }

    @Override
    public void _copyFrom2(FCDataInputStream inStream) {
        cow()._copyFrom2(inStream);
    }

    @Override
    public void executeUpdate(String sql) throws SQLException {
        cow().executeUpdate(sql);
    }

    @Override
    public void _executeUpdateNoRename(String sql) throws SQLException {
        cow()._executeUpdateNoRename(sql);
    }

    @Override
    public void _setValid(boolean b) {
        cow()._setValid(b);
    }

    @Override
    public void _setVersion(Integer version) {
        cow()._setVersion(version);
    }
}

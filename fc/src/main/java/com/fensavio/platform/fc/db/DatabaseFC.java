/*
 * Abstract base for forkable databases: it joins the Database operations with FastCopyable stream
 * copying and Observable change notification, and adds the id, validity and version accessors used
 * by the implementations. Both factory methods take the family for a key and return a copy of that
 * family's template; newDB keys the family by the decimal form of familyKey.
 */
package com.fensavio.platform.fc.db;

import com.fensavio.platform.FCDataInputStream;
import com.fensavio.platform.FastCopyable;
import com.fensavio.platform.fc.db.impl.DatabaseFCFamily;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Observable;

public abstract class DatabaseFC extends Observable implements Database, FastCopyable {
    public static DatabaseFC newDB(long familyKey) {
        return DatabaseFCFamily.instance(Long.toString(familyKey)).newInstance();
    }

    public static DatabaseFC newNeutralDB() {
        return DatabaseFCFamily.neutralInstance().newInstance();
    }

    public abstract DatabaseFC copy();

    public abstract long _getId();

    public abstract void delete();

    public abstract ResultSet executeQuery(String sql) throws SQLException;

    public abstract void executeUpdate(String sql) throws SQLException;

    public abstract void _executeUpdateNoRename(String sql) throws SQLException;

    public abstract void _copyFrom2(FCDataInputStream inStream);

    public abstract boolean _isValid();

    public abstract void _setValid(boolean b);

    public abstract Integer _getVersion();

    public abstract void _setVersion(Integer version);
}

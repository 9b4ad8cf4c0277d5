/*
 * Wraps a JDBC ResultSet so that closing it also frees what the query held: the wrapped result
 * set, an optional Lock and the Connection the query ran on. Every ResultSet method other than
 * close forwards unchanged to the wrapped result set, so reads, cursor moves, warnings and row
 * updates behave exactly as the driver's own. close is synchronized and guarded by the closed
 * field, so the lock is unlocked and the connection closed at most once for each wrapper, however
 * many times close is called. Nothing here acquires the lock; it is expected to be held when the
 * wrapper is built, and the caller must call close to release it.
 */
package com.fensavio.platform.fcdb.impl;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * A ResultSet over the given one. Closing it also releases the lock (when there is one) and closes
 * the connection that the query ran on.
 */
@SuppressWarnings("deprecation")
public class FCResultSet implements ResultSet {

    /**
     * Owned by this wrapper from construction on: close closes it, so callers should not keep
     * using it after closing the wrapper.
     */
    private final Connection conn;
    /**
     * May be null, meaning the query ran without a lock; close then only closes rs and conn.
     */
    private final Lock lock;
    /**
     * The driver's result set that every delegating method calls; it is the only source of row
     * data and cursor state.
     */
    private final ResultSet rs;
    /**
     * Written only inside the synchronized close, so concurrent close calls see a consistent
     * value; isClosed does not read it.
     */
    private boolean closed = false;

    /**
     * Stores the three references as given, with no null checks; a null conn or rs would surface
     * later as a NullPointerException in close or in a delegated call.
     */
    public FCResultSet(Connection conn, Lock lock, ResultSet rs) {
        this.conn = conn;
        this.lock = lock;
        this.rs = rs;
    }

    @Override
    public synchronized void close() throws SQLException {
        // A second or later call returns here, so lock.unlock runs at most once for this wrapper;
        // unlocking twice would drop a hold the caller never took, or throw for a lock not held.
        if (closed)
            return;
        // Set before any resource is touched, so even if rs.close throws, a later close call does
        // not repeat the unlock or the connection close.
        closed = true;
        // The finally block makes the lock release and the connection close run even when rs.close
        // throws; that SQLException still reaches the caller afterwards.
        try {
            rs.close();
        } finally {
            // The lock is released from whichever thread calls close; for a ReentrantLock that
            // must be the thread that locked it, or unlock throws IllegalMonitorStateException.
            if (lock != null)
                lock.unlock();
            // Runs after the unlock, so the lock is released before the connection goes away.
            conn.close();
        }
    }

    /**
     * From here to the end of the class each method forwards its arguments to rs and returns its
     * result unchanged, adding no checks, conversion or locking.
     */
    @Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { return rs.getObject(a0, a1); }
    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { return rs.getObject(a0, a1); }
    /**
     * Delegates to rs, so unwrap(FCResultSet.class) is answered by the driver's result set rather
     * than returning this wrapper, and may fail.
     */
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { return rs.unwrap(a0); }
    /**
     * Whether absolute, first, last, previous and relative work depends on the type of rs, which
     * getType reports; this wrapper adds no scrolling of its own.
     */
    @Override public boolean absolute(int a0) throws SQLException { return rs.absolute(a0); }
    @Override public boolean first() throws SQLException { return rs.first(); }
    @Override public boolean getBoolean(int a0) throws SQLException { return rs.getBoolean(a0); }
    @Override public boolean getBoolean(String a0) throws SQLException { return rs.getBoolean(a0); }
    @Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
    @Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
    /**
     * Answers from rs, not from the closed field; if rs is closed another way, such as by closing
     * its Statement, this returns true while the lock may still be held and conn still open.
     */
    @Override public boolean isClosed() throws SQLException { return rs.isClosed(); }
    @Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
    @Override public boolean isLast() throws SQLException { return rs.isLast(); }
    @Override public boolean last() throws SQLException { return rs.last(); }
    /**
     * Moving past the last row does not close anything; the lock and connection stay held until
     * close is called explicitly.
     */
    @Override public boolean next() throws SQLException { return rs.next(); }
    @Override public boolean previous() throws SQLException { return rs.previous(); }
    @Override public boolean relative(int a0) throws SQLException { return rs.relative(a0); }
    @Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
    @Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
    @Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
    /**
     * Refers to the last getter called on rs; since every getter here forwards directly, the
     * answer matches the getter just called through this wrapper.
     */
    @Override public boolean wasNull() throws SQLException { return rs.wasNull(); }
    /**
     * Like unwrap, this reports only what rs wraps; it does not answer true for FCResultSet
     * itself.
     */
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { return rs.isWrapperFor(a0); }
    @Override public byte getByte(int a0) throws SQLException { return rs.getByte(a0); }
    @Override public byte getByte(String a0) throws SQLException { return rs.getByte(a0); }
    @Override public byte[] getBytes(int a0) throws SQLException { return rs.getBytes(a0); }
    @Override public byte[] getBytes(String a0) throws SQLException { return rs.getBytes(a0); }
    @Override public double getDouble(int a0) throws SQLException { return rs.getDouble(a0); }
    @Override public double getDouble(String a0) throws SQLException { return rs.getDouble(a0); }
    @Override public float getFloat(int a0) throws SQLException { return rs.getFloat(a0); }
    @Override public float getFloat(String a0) throws SQLException { return rs.getFloat(a0); }
    @Override public int findColumn(String a0) throws SQLException { return rs.findColumn(a0); }
    @Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
    @Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
    @Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
    @Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
    @Override public int getInt(int a0) throws SQLException { return rs.getInt(a0); }
    @Override public int getInt(String a0) throws SQLException { return rs.getInt(a0); }
    @Override public int getRow() throws SQLException { return rs.getRow(); }
    @Override public int getType() throws SQLException { return rs.getType(); }
    @Override public InputStream getAsciiStream(int a0) throws SQLException { return rs.getAsciiStream(a0); }
    @Override public InputStream getAsciiStream(String a0) throws SQLException { return rs.getAsciiStream(a0); }
    @Override public InputStream getBinaryStream(int a0) throws SQLException { return rs.getBinaryStream(a0); }
    @Override public InputStream getBinaryStream(String a0) throws SQLException { return rs.getBinaryStream(a0); }
    /**
     * Deprecated in ResultSet, as are the scaled getBigDecimal variants below; the class-level
     * SuppressWarnings covers them.
     */
    @Override public InputStream getUnicodeStream(int a0) throws SQLException { return rs.getUnicodeStream(a0); }
    @Override public InputStream getUnicodeStream(String a0) throws SQLException { return rs.getUnicodeStream(a0); }
    @Override public Reader getCharacterStream(int a0) throws SQLException { return rs.getCharacterStream(a0); }
    @Override public Reader getCharacterStream(String a0) throws SQLException { return rs.getCharacterStream(a0); }
    @Override public Reader getNCharacterStream(int a0) throws SQLException { return rs.getNCharacterStream(a0); }
    @Override public Reader getNCharacterStream(String a0) throws SQLException { return rs.getNCharacterStream(a0); }
    /**
     * The Map overloads below pass the caller's type map to rs, so custom type mapping is entirely
     * the driver's.
     */
    @Override public Object getObject(int a0) throws SQLException { return rs.getObject(a0); }
    @Override public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { return rs.getObject(a0, a1); }
    @Override public Object getObject(String a0) throws SQLException { return rs.getObject(a0); }
    @Override public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { return rs.getObject(a0, a1); }
    @Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
    @Override public String getNString(int a0) throws SQLException { return rs.getNString(a0); }
    @Override public String getNString(String a0) throws SQLException { return rs.getNString(a0); }
    @Override public String getString(int a0) throws SQLException { return rs.getString(a0); }
    @Override public String getString(String a0) throws SQLException { return rs.getString(a0); }
    @Override public BigDecimal getBigDecimal(int a0) throws SQLException { return rs.getBigDecimal(a0); }
    /**
     * The second argument is the scale, passed through untouched; rounding to it is done by the
     * driver.
     */
    @Override public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return rs.getBigDecimal(a0, a1); }
    @Override public BigDecimal getBigDecimal(String a0) throws SQLException { return rs.getBigDecimal(a0); }
    @Override public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return rs.getBigDecimal(a0, a1); }
    @Override public URL getURL(int a0) throws SQLException { return rs.getURL(a0); }
    @Override public URL getURL(String a0) throws SQLException { return rs.getURL(a0); }
    @Override public Array getArray(int a0) throws SQLException { return rs.getArray(a0); }
    @Override public Array getArray(String a0) throws SQLException { return rs.getArray(a0); }
    @Override public Blob getBlob(int a0) throws SQLException { return rs.getBlob(a0); }
    @Override public Blob getBlob(String a0) throws SQLException { return rs.getBlob(a0); }
    @Override public Clob getClob(int a0) throws SQLException { return rs.getClob(a0); }
    @Override public Clob getClob(String a0) throws SQLException { return rs.getClob(a0); }
    @Override public Date getDate(int a0) throws SQLException { return rs.getDate(a0); }
    @Override public Date getDate(int a0, Calendar a1) throws SQLException { return rs.getDate(a0, a1); }
    @Override public Date getDate(String a0) throws SQLException { return rs.getDate(a0); }
    @Override public Date getDate(String a0, Calendar a1) throws SQLException { return rs.getDate(a0, a1); }
    @Override public NClob getNClob(int a0) throws SQLException { return rs.getNClob(a0); }
    @Override public NClob getNClob(String a0) throws SQLException { return rs.getNClob(a0); }
    @Override public Ref getRef(int a0) throws SQLException { return rs.getRef(a0); }
    @Override public Ref getRef(String a0) throws SQLException { return rs.getRef(a0); }
    /**
     * Metadata comes straight from rs, so column indexes used with it match those accepted by the
     * getters here.
     */
    @Override public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
    @Override public RowId getRowId(int a0) throws SQLException { return rs.getRowId(a0); }
    @Override public RowId getRowId(String a0) throws SQLException { return rs.getRowId(a0); }
    @Override public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
    @Override public SQLXML getSQLXML(int a0) throws SQLException { return rs.getSQLXML(a0); }
    @Override public SQLXML getSQLXML(String a0) throws SQLException { return rs.getSQLXML(a0); }
    /**
     * Returns the driver's Statement, not a wrapper; closing it closes rs under JDBC rules but
     * neither unlocks the lock nor closes conn.
     */
    @Override public Statement getStatement() throws SQLException { return rs.getStatement(); }
    @Override public Time getTime(int a0) throws SQLException { return rs.getTime(a0); }
    @Override public Time getTime(int a0, Calendar a1) throws SQLException { return rs.getTime(a0, a1); }
    @Override public Time getTime(String a0) throws SQLException { return rs.getTime(a0); }
    @Override public Time getTime(String a0, Calendar a1) throws SQLException { return rs.getTime(a0, a1); }
    @Override public Timestamp getTimestamp(int a0) throws SQLException { return rs.getTimestamp(a0); }
    @Override public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { return rs.getTimestamp(a0, a1); }
    @Override public Timestamp getTimestamp(String a0) throws SQLException { return rs.getTimestamp(a0); }
    @Override public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { return rs.getTimestamp(a0, a1); }
    @Override public long getLong(int a0) throws SQLException { return rs.getLong(a0); }
    @Override public long getLong(String a0) throws SQLException { return rs.getLong(a0); }
    @Override public short getShort(int a0) throws SQLException { return rs.getShort(a0); }
    @Override public short getShort(String a0) throws SQLException { return rs.getShort(a0); }
    /**
     * afterLast and beforeFirst only reposition the cursor; like next, they never trigger close.
     */
    @Override public void afterLast() throws SQLException { rs.afterLast(); }
    @Override public void beforeFirst() throws SQLException { rs.beforeFirst(); }
    @Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
    @Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
    /**
     * Row changes go straight to rs; whether deleteRow, insertRow and updateRow are allowed
     * depends on the concurrency of rs, shown by getConcurrency.
     */
    @Override public void deleteRow() throws SQLException { rs.deleteRow(); }
    @Override public void insertRow() throws SQLException { rs.insertRow(); }
    @Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
    /**
     * Between moveToInsertRow and moveToCurrentRow, the update methods below write to the insert
     * row of rs, which insertRow then applies.
     */
    @Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
    @Override public void refreshRow() throws SQLException { rs.refreshRow(); }
    @Override public void setFetchDirection(int a0) throws SQLException { rs.setFetchDirection(a0); }
    /**
     * A fetch size hint is given to rs as is; this wrapper buffers no rows itself.
     */
    @Override public void setFetchSize(int a0) throws SQLException { rs.setFetchSize(a0); }
    /**
     * The update methods from here on stage values in the current or insert row of rs; nothing
     * reaches the database until updateRow or insertRow is called.
     */
    @Override public void updateArray(int a0, Array a1) throws SQLException { rs.updateArray(a0, a1); }
    @Override public void updateArray(String a0, Array a1) throws SQLException { rs.updateArray(a0, a1); }
    @Override public void updateAsciiStream(int a0, InputStream a1) throws SQLException { rs.updateAsciiStream(a0, a1); }
    @Override public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
    @Override public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
    @Override public void updateAsciiStream(String a0, InputStream a1) throws SQLException { rs.updateAsciiStream(a0, a1); }
    @Override public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
    @Override public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
    @Override public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { rs.updateBigDecimal(a0, a1); }
    @Override public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { rs.updateBigDecimal(a0, a1); }
    @Override public void updateBinaryStream(int a0, InputStream a1) throws SQLException { rs.updateBinaryStream(a0, a1); }
    @Override public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
    @Override public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
    @Override public void updateBinaryStream(String a0, InputStream a1) throws SQLException { rs.updateBinaryStream(a0, a1); }
    @Override public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
    @Override public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
    @Override public void updateBlob(int a0, InputStream a1) throws SQLException { rs.updateBlob(a0, a1); }
    @Override public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { rs.updateBlob(a0, a1, a2); }
    @Override public void updateBlob(int a0, Blob a1) throws SQLException { rs.updateBlob(a0, a1); }
    @Override public void updateBlob(String a0, InputStream a1) throws SQLException { rs.updateBlob(a0, a1); }
    @Override public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { rs.updateBlob(a0, a1, a2); }
    @Override public void updateBlob(String a0, Blob a1) throws SQLException { rs.updateBlob(a0, a1); }
    @Override public void updateBoolean(int a0, boolean a1) throws SQLException { rs.updateBoolean(a0, a1); }
    @Override public void updateBoolean(String a0, boolean a1) throws SQLException { rs.updateBoolean(a0, a1); }
    @Override public void updateByte(int a0, byte a1) throws SQLException { rs.updateByte(a0, a1); }
    @Override public void updateByte(String a0, byte a1) throws SQLException { rs.updateByte(a0, a1); }
    @Override public void updateBytes(int a0, byte[] a1) throws SQLException { rs.updateBytes(a0, a1); }
    @Override public void updateBytes(String a0, byte[] a1) throws SQLException { rs.updateBytes(a0, a1); }
    @Override public void updateCharacterStream(int a0, Reader a1) throws SQLException { rs.updateCharacterStream(a0, a1); }
    @Override public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
    @Override public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
    @Override public void updateCharacterStream(String a0, Reader a1) throws SQLException { rs.updateCharacterStream(a0, a1); }
    @Override public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
    @Override public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
    @Override public void updateClob(int a0, Reader a1) throws SQLException { rs.updateClob(a0, a1); }
    @Override public void updateClob(int a0, Reader a1, long a2) throws SQLException { rs.updateClob(a0, a1, a2); }
    @Override public void updateClob(int a0, Clob a1) throws SQLException { rs.updateClob(a0, a1); }
    @Override public void updateClob(String a0, Reader a1) throws SQLException { rs.updateClob(a0, a1); }
    @Override public void updateClob(String a0, Reader a1, long a2) throws SQLException { rs.updateClob(a0, a1, a2); }
    @Override public void updateClob(String a0, Clob a1) throws SQLException { rs.updateClob(a0, a1); }
    @Override public void updateDate(int a0, Date a1) throws SQLException { rs.updateDate(a0, a1); }
    @Override public void updateDate(String a0, Date a1) throws SQLException { rs.updateDate(a0, a1); }
    @Override public void updateDouble(int a0, double a1) throws SQLException { rs.updateDouble(a0, a1); }
    @Override public void updateDouble(String a0, double a1) throws SQLException { rs.updateDouble(a0, a1); }
    @Override public void updateFloat(int a0, float a1) throws SQLException { rs.updateFloat(a0, a1); }
    @Override public void updateFloat(String a0, float a1) throws SQLException { rs.updateFloat(a0, a1); }
    @Override public void updateInt(int a0, int a1) throws SQLException { rs.updateInt(a0, a1); }
    @Override public void updateInt(String a0, int a1) throws SQLException { rs.updateInt(a0, a1); }
    @Override public void updateLong(int a0, long a1) throws SQLException { rs.updateLong(a0, a1); }
    @Override public void updateLong(String a0, long a1) throws SQLException { rs.updateLong(a0, a1); }
    @Override public void updateNCharacterStream(int a0, Reader a1) throws SQLException { rs.updateNCharacterStream(a0, a1); }
    @Override public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { rs.updateNCharacterStream(a0, a1, a2); }
    @Override public void updateNCharacterStream(String a0, Reader a1) throws SQLException { rs.updateNCharacterStream(a0, a1); }
    @Override public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { rs.updateNCharacterStream(a0, a1, a2); }
    @Override public void updateNClob(int a0, Reader a1) throws SQLException { rs.updateNClob(a0, a1); }
    @Override public void updateNClob(int a0, Reader a1, long a2) throws SQLException { rs.updateNClob(a0, a1, a2); }
    @Override public void updateNClob(int a0, NClob a1) throws SQLException { rs.updateNClob(a0, a1); }
    @Override public void updateNClob(String a0, Reader a1) throws SQLException { rs.updateNClob(a0, a1); }
    @Override public void updateNClob(String a0, Reader a1, long a2) throws SQLException { rs.updateNClob(a0, a1, a2); }
    @Override public void updateNClob(String a0, NClob a1) throws SQLException { rs.updateNClob(a0, a1); }
    @Override public void updateNString(int a0, String a1) throws SQLException { rs.updateNString(a0, a1); }
    @Override public void updateNString(String a0, String a1) throws SQLException { rs.updateNString(a0, a1); }
    /**
     * Stages SQL NULL for the column through rs; a later getter on the same column would then
     * report true from wasNull.
     */
    @Override public void updateNull(int a0) throws SQLException { rs.updateNull(a0); }
    @Override public void updateNull(String a0) throws SQLException { rs.updateNull(a0); }
    @Override public void updateObject(int a0, Object a1) throws SQLException { rs.updateObject(a0, a1); }
    @Override public void updateObject(int a0, Object a1, int a2) throws SQLException { rs.updateObject(a0, a1, a2); }
    @Override public void updateObject(String a0, Object a1) throws SQLException { rs.updateObject(a0, a1); }
    @Override public void updateObject(String a0, Object a1, int a2) throws SQLException { rs.updateObject(a0, a1, a2); }
    @Override public void updateRef(int a0, Ref a1) throws SQLException { rs.updateRef(a0, a1); }
    @Override public void updateRef(String a0, Ref a1) throws SQLException { rs.updateRef(a0, a1); }
    /**
     * Writes the staged changes of the current row through rs; cancelRowUpdates discards them
     * instead, provided it is called first.
     */
    @Override public void updateRow() throws SQLException { rs.updateRow(); }
    @Override public void updateRowId(int a0, RowId a1) throws SQLException { rs.updateRowId(a0, a1); }
    @Override public void updateRowId(String a0, RowId a1) throws SQLException { rs.updateRowId(a0, a1); }
    @Override public void updateSQLXML(int a0, SQLXML a1) throws SQLException { rs.updateSQLXML(a0, a1); }
    @Override public void updateSQLXML(String a0, SQLXML a1) throws SQLException { rs.updateSQLXML(a0, a1); }
    @Override public void updateShort(int a0, short a1) throws SQLException { rs.updateShort(a0, a1); }
    @Override public void updateShort(String a0, short a1) throws SQLException { rs.updateShort(a0, a1); }
    @Override public void updateString(int a0, String a1) throws SQLException { rs.updateString(a0, a1); }
    @Override public void updateString(String a0, String a1) throws SQLException { rs.updateString(a0, a1); }
    @Override public void updateTime(int a0, Time a1) throws SQLException { rs.updateTime(a0, a1); }
    @Override public void updateTime(String a0, Time a1) throws SQLException { rs.updateTime(a0, a1); }
    @Override public void updateTimestamp(int a0, Timestamp a1) throws SQLException { rs.updateTimestamp(a0, a1); }
    /**
     * Last of the forwarding methods; no method besides close touches conn, lock or the closed
     * field.
     */
    @Override public void updateTimestamp(String a0, Timestamp a1) throws SQLException { rs.updateTimestamp(a0, a1); }
}

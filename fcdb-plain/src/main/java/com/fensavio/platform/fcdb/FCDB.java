/*
 * Wraps a JDBC store of versioned tables behind a catalogue held on the Lisp side by LispFCDB.
 * Each operation first loads that catalogue from two compressed single-row blob tables if needed,
 * lets Lisp rewrite logical SQL into per-version physical statements, runs them, and writes the
 * catalogue back. Writes go through wtx, which holds the instance's write lock over one database
 * transaction and then commits or rolls back the Lisp state. Reads take the read lock, and
 * executeQuery keeps it past return by handing it to FCResultSet. Two WriteThroughCache objects,
 * registered with the connection pool, stand between the catalogue and its blob tables.
 */
package com.fensavio.platform.fcdb;

import com.fensavio.platform.fcdb.impl.FCResultSet;
import com.fensavio.platform.fcdb.impl.Lisp;
import com.fensavio.platform.fcdb.impl.LispFCDB;
import com.fensavio.platform.fcdb.impl.PhysicalDef;
import com.fensavio.platform.fcdb.impl.cache.CacheAwareConnection;
import com.fensavio.platform.fcdb.impl.cache.CacheAwareConnectionPool;
import com.fensavio.platform.fcdb.impl.cache.WriteThroughCache;
import com.fensavio.platform.fcutil.persistence.impl.RW;
import com.fensavio.platform.fcutil.persistence.impl.disk.DB;
import com.fensavio.platform.fcutil.persistence.impl.disk.ExceptionalFunction;
import com.fensavio.platform.fcutil.util.Time2;
import com.fensavio.platform.fcutil.util.U;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import org.armedbear.lisp.Cons;
import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;
import org.armedbear.lisp.Stream;
import org.armedbear.lisp.Symbol;

import static org.armedbear.lisp.Lisp.NIL;

// access to the FCDB data structure

@SuppressWarnings("unchecked")
public class FCDB {
    private static final int initialTableGC = 3;
    /**
     * Starts at 1, so the first such deletion collects garbage. After that it runs every third
     * one: 3 → 2 → 1 → 0. Each instance counts its own deletions, under its own write lock.
     */
    private int nextTableGC = 1;
    /**
     * Guards the Lisp catalogue: wtx takes the write lock, the reading operations take the read
     * lock.
     */
    private RW rw = new RW();
    private DB db;
    private WriteThroughCache<String> catTablesCache;
    private WriteThroughCache<String> catVersionsCache;
    /**
     * Chooses the name resolver in makePhysicalDef and is set only at the end of loadNameTable.
     */
    private boolean nameTableInitialized = false;
    /**
     * Tags matched against the first element of each spec returned by LispFCDB.export.
     */
    static final int EXPORT_SQL = 0;
    static final int EXPORT_RES = 1;

    /**
     * Each cache gets a loader and a saver for one blob table, and both caches go to the
     * connection pool before ensureCatalogue runs its first transaction.
     */
    public FCDB(final String dir) throws SQLException {
        catTablesCache = new WriteThroughCache<>(this::loadCatalogueTables2, this::saveCatalogueTables1);
        catVersionsCache = new WriteThroughCache<>(this::loadCatalogueVersions2, this::saveCatalogueVersions1);
        db = new DB(new CacheAwareConnectionPool(new File(dir), new CacheAwareConnection.Cache[]{
                catTablesCache, catVersionsCache
        }));
        ensureCatalogue();
    }

    /**
     * Creates both blob tables, stores the in-memory catalogue in them and creates the error
     * table, all in one transaction; if any step throws, the whole transaction is given up and the
     * exception dropped.
     */
    private void ensureCatalogue(){
        try {
            db.transactionally(c->{
                createBlobTable(c, "cat_tables_");
                createBlobTable(c, "cat_versions_");
                saveCatalogue(c);
                db.execUpdate(c, LispFCDB.errorTableDef());
                return null;
            });
        } catch (Exception ignored) { } // the catalogue tables may already exist
    }


    /**
     * Leaves exactly one row holding NULL, so the unconditioned UPDATE in saveBlob and the SELECT
     * in loadBlob both address that single row.
     */
    private void createBlobTable(final Connection c, final String tableName) throws SQLException {
        db.execUpdate(c, String.format("CREATE TABLE %s(val BLOB(2 G))", tableName));
        db.execUpdate(c, String.format("INSERT INTO %s(val) VALUES(NULL)", tableName));
    }

    public void loadNameTable() throws SQLException {
        rw.rlock(ignored->{
            try {
                db.withConn(c->{
                    loadCatalogue(c);
                    return null;
                });
                // Runs executeQuery for each leaf while nameTableInitialized is still false, so
                // these queries resolve names through PhysicalDef.
                NameTableInit.execute(this);
                nameTableInitialized = true;
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public DB _getDB() {
        return db;
    }

    /**
     * Rewrites one logical statement into physical, versioned statements and runs them as one
     * batch inside a write transaction, returning the batch update counts.
     */
    public int[] executeUpdate(final int version, final String sql) throws SQLException {
        return wtx(c-> Time2.printMillisecondsToRun("executeUpdate", ()->{
            try (final Statement st = c.createStatement()) {
                loadCatalogue(c);
                final int[] result = _executeUpdate2(c, st, version, sql);
                saveCatalogue(c);
                return result;
            } catch (final Throwable t) {
                // The Time2 callback cannot throw checked exceptions, so the cause is rethrown
                // unchanged through sneakyThrow; the leading throw tells the compiler this branch
                // ends.
                throw sneakyThrow(t);
            }
        }));
    }

    /**
     * Each physical statement may expand again in versionedSQL; all are queued on st and run in
     * one executeBatch, which empties the batch so st can be reused by later calls.
     */
    private int[] _executeUpdate2(final Connection c, final Statement st, final int version, final String sql) throws SQLException {
        for (final String s : physTransform1(sql, version, makePhysicalDef(c, version))) {
            addVersionedSQL(st, version, s);
        }
        return st.executeBatch();
    }

    /**
     * Before loadNameTable completes, a PhysicalDef bound to this connection and version is used;
     * afterwards the Lisp function IN-MEMORY-PHYSICAL-DEF, which is given neither.
     */
    private Function makePhysicalDef(Connection c, int version) {
        return nameTableInitialized ?
                (Function)Lisp.fcdbSym("IN-MEMORY-PHYSICAL-DEF").getSymbolFunction() :
                new PhysicalDef(this, c, version);

    }

    /**
     * An empty rewrite is an error carrying the source SQL, since callers take get(0) or batch the
     * list.
     */
    private List<String> physTransform1(final String sql, final int version, final Function cb){
        final List<String> results = LispFCDB.physTransform(sql, version, cb);
        if (results.isEmpty()) throw new RuntimeException("this had an empty transformation: " + sql);
        return results;
    }


    /**
     * Like executeUpdate, but sql skips the physical rewrite and goes straight to versionedSQL.
     */
    public int[] executeUpdateNoRename(final int version, final String sql) throws SQLException {
        return wtx(c->{
            try (final Statement st = c.createStatement()) {
                loadCatalogue(c);
                addVersionedSQL(st, version, sql);
                final int[] result = st.executeBatch();
                saveCatalogue(c);
                return result;
            }
        });
    }

    // load if it's not already loaded
    private synchronized void loadCatalogue(final Connection c) throws SQLException {
        // Only the tables cache's flag is checked, yet both blobs are reloaded together;
        // synchronized stops two holders of the shared read lock from reloading at once.
        if (catTablesCache.refreshRequired()) {
            loadCatalogue2(c);
            catTablesCache.clearRefreshRequired();
        }
    }

    private void loadCatalogue2(final Connection c) throws SQLException {
        LispFCDB.setCatalogue2( loadCatalogue1(c));
    }

    /**
     * The order is fixed as [tables, versions]; saveCatalogue reads the same indexes.
     */
    private List<String> loadCatalogue1(final Connection c) throws SQLException {
        return Arrays.asList(new String[]{
                catTablesCache.load(c),
                catVersionsCache.load(c)
        });
    }

    private String loadCatalogueTables2(final Connection c) throws SQLException {
        return loadBlob(c, "cat_tables_");
    }

    private String loadCatalogueVersions2(final Connection c) throws SQLException {
        return loadBlob(c, "cat_versions_");
    }

    /**
     * The blob holds deflate-compressed text from saveBlob; it is inflated and read whole, and the
     * mapped rows go to db.unique.
     */
    private String loadBlob(final Connection c, final String table) throws SQLException {
        return db.unique(execPreparedQuery(c, String.format("SELECT val FROM %s", table), rs->{
            try {
                return U.slurpStream(new InflaterInputStream(new BufferedInputStream(rs.getBlob(1).getBinaryStream())));
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }));
    }

    /**
     * parts.get(0) is the tables text and parts.get(1) the versions text, and the caches were
     * built with the matching saveCatalogue...1 methods as savers.
     */
    private void saveCatalogue(final Connection c) throws SQLException {
        final List<String> parts = LispFCDB.getCatalogue2();
        catTablesCache.save(c, parts.get(0));
        catVersionsCache.save(c, parts.get(1));
    }

    private void saveCatalogueTables1(final Connection c, final String catTables) throws SQLException {
        saveBlob(c, "cat_tables_", catTables);
    }

    private void saveCatalogueVersions1(final Connection c, final String catVersions) throws SQLException {
        saveBlob(c, "cat_versions_", catVersions);
    }

    /**
     * Compresses while the driver reads the stream, through a 4096-byte buffer; end() in finally
     * frees the Deflater's native memory even when the update fails. Text is encoded in the
     * platform default charset.
     */
    private void saveBlob(final Connection c, final String table, final String val) throws SQLException {
        final Deflater deflater = new Deflater();
        try (final PreparedStatement st = c.prepareStatement(String.format("UPDATE %s SET val = ?", table))) {
            st.setBinaryStream(1, new DeflaterInputStream(new ByteArrayInputStream(val.getBytes()), deflater, 4096));
            st.executeUpdate();
        } finally {
            deflater.end();
        }
    }

    private void addVersionedSQL(final Statement st, final int version, final String sql) throws SQLException {
        final List<String> stmts = LispFCDB.versionedSQL(sql, version);
        if (stmts.isEmpty()) throw new RuntimeException("no statements to execute");
        for (final String s : stmts) {
            st.addBatch(s);
        }
    }

    /**
     * Opens its own connection and returns a live result set: on success the read lock and the
     * connection pass to FCResultSet and stay held, and closeOnCompletion closes st once that
     * result set closes. On failure the lock is released and st and conn are closed.
     */
    public ResultSet executeQuery(final int ver, final String query) throws SQLException {
        return Time2.printMillisecondsToRun("executeQuery", ()->{
            Connection conn = null;
            Statement st = null;
            try {
                conn = db.createConn();
                st = conn.createStatement();
                st.closeOnCompletion();
                final Lock lock = rw.readLock();
                lock.lock();
                try {
                    loadCatalogue(conn);
                    return new FCResultSet(conn, lock, _executeQuery2(conn, st, ver, query));
                } catch (final Throwable t) {
                    // Unlocks only on failure; on success the lock belongs to FCResultSet.
                    lock.unlock();
                    throw new RuntimeException(t);
                }
            } catch (Exception e) {
                db.closeQuietly(st); db.closeQuietly(conn); throw new RuntimeException(e);
            }
        });
    }

    private ResultSet _executeQuery2(Connection conn, Statement st, int ver, String query) throws SQLException {
        // Only the first statement of the rewrite is run; any further ones are ignored.
        return _executeQuery1(st, ver, physTransform1(query, ver, makePhysicalDef(conn, ver)).get(0));
    }

    /**
     * Versioning must give exactly one statement; an SQL error is rethrown with both the logical
     * and the versioned text.
     */
    public ResultSet _executeQuery1(final Statement st, final int version, final String query) throws SQLException {
        final List<String> stmts = LispFCDB.versionedSQL(query, version);
        if (stmts.size() != 1) throw new RuntimeException("expected one query but found: " + stmts);
        try{
            return st.executeQuery(stmts.get(0));
        } catch (SQLException e) {
            throw new SQLException(String.format("failed:\n[%s]\n[%s]", query, stmts.get(0)), e);
        }
    }

    // expect exactly two
    public int[] cloneDatabase(final int version) throws SQLException {
        return wtx(c->{
            loadCatalogue(c);
            // cloneVersion changes the in-memory catalogue; it is saved only after the count
            // check, so a wrong count throws and both the database and the Lisp state roll back.
            final List<Integer> pair = LispFCDB.cloneVersion(version);
            if (pair.size() != 2) throw new RuntimeException("expected 2 clones but got: " + pair.size());
            saveCatalogue(c);
            return ints(pair);
        });
    }

    private static int[] ints(final List<Integer> ints) {
        final int[] result = new int[ints.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ints.get(i).intValue();
        }
        return result;
    }

    /**
     * The update counts are computed, but the value returned by wtx is dropped. When deleteVersion
     * yields nothing, no SQL runs but the catalogue is still saved.
     */
    public void deleteDatabase(final int version) {
        wtx(c -> {
            loadCatalogue(c);
            final List<String> stmts = LispFCDB.deleteVersion(version);
            final int[] result;
            if (stmts.isEmpty()) {
                result = null;
            } else {
                // Only deletions that produced statements count down. On a collecting turn, chain
                // compression and garbage-table statements join the same batch, so they commit or
                // roll back with the deletion.
                if (--nextTableGC <= 0) {
                    nextTableGC = initialTableGC;
                    stmts.addAll(LispFCDB.compressChains());
                    stmts.addAll(collectGarbageTables(c));
                }
                result = executeBatch(c, stmts);
            }
            saveCatalogue(c);
            return result;
        });
    }

    private int[] executeBatch(final Connection c, final Collection<String> sqls) throws SQLException {
        try (final Statement st = c.createStatement()) {
            for (final String s : sqls) {
                st.addBatch(s);
            }
            return st.executeBatch();
        }
    }

    /**
     * Passes every distinct physical name listed in tabs_ to LispFCDB.deleteCatalogueTablesExcept
     * and returns the statements it builds.
     */
    List<String> collectGarbageTables(final Connection c) throws SQLException {
        return LispFCDB.deleteCatalogueTablesExcept(execPreparedQuery(c, "SELECT DISTINCT(physical) FROM tabs_", rs -> rs.getString(1)));
    }

    /**
     * Maps every row in order, and no rows give an empty list; the result set closes with the
     * statement, so rsMapper must copy what it needs.
     */
    private <T>List<T> execPreparedQuery(final Connection c, final String sql, final ExceptionalFunction<ResultSet, T> rsMapper) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            final ResultSet rs = st.executeQuery();
            final List<T> results = new LinkedList<>();
            while (rs.next()) {
                results.add(rsMapper.apply(rs));
            }
            return results;
        }
    }

    /**
     * Returns the [tables, versions] texts through the caches without the lock, the refresh flag
     * or any change to the Lisp catalogue.
     */
    public List<String> catalogue() throws SQLException {
        return db.withConn(c->{
            return loadCatalogue1(c);
        });
    }

    /**
     * Under the read lock: an EXPORT_SQL spec writes its SQL text, an EXPORT_RES spec writes one
     * printed line per result row, other tags are skipped; a final NIL line ends the output.
     */
    public void exportDatabase(final OutputStream out, final int v) {
        rw.rlock(ignored->{
            try {
                return db.withConn(c->{
                    loadCatalogue(c);
                    for(final List<Object> spec : LispFCDB.export(v)) {
                        if (spec.get(0).equals(EXPORT_SQL)) {
                            writeSQL(spec, out);
                        } else if (spec.get(0).equals(EXPORT_RES)) {
                            writeResult(c, v, spec, out);
                        }
                    }
                    write("NIL", out);
                    return null;
                });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void writeSQL(final List<Object> spec, final OutputStream out) {
        write(spec.get(1), out);
    }

    /**
     * spec is [tag, query, column count, printer]. Each row becomes a Lisp list of strings, NIL
     * for SQL NULL; consing onto the front reverses it, so nreverse restores the order, e.g. row
     * ('a', NULL) is built as (NIL "a") and printed as ("a" NIL). The printer must return a
     * String.
     */
    private void writeResult(final Connection c, final int version, final List<Object> spec, final OutputStream out) throws SQLException {
        final int cols = (Integer)spec.get(2);
        final Function printer = (Function)spec.get(3);
        execQuery2(c, version, (String)spec.get(1), rs->{
            LispObject record = NIL;
            for(int i = 1; i <= cols; ++i) {
                final Object o = rs.getObject(i);
                record = new Cons(o == null? NIL : new SimpleString(o.toString()), record);
            }
            write(printer.execute(record.nreverse()).javaInstance(), out);
            return null;
        });
    }

    /**
     * Uses the same rewrite as executeQuery but on the caller's connection and lock; the statement
     * and the result set close before returning.
     */
    private void execQuery2(final Connection c, final int version, final String sql, final ExceptionalFunction<ResultSet, Void> f) throws SQLException {
        try (final Statement st = c.createStatement()) {
            try (final ResultSet rs = _executeQuery2(c, st, version, sql)) {
                while (rs.next()) {
                    f.apply(rs);
                }
            }
        }
    }

    /**
     * Casts to String, and each value gets its own line in the platform default charset.
     */
    private static void write(final Object s, final OutputStream out) {
        try {
            out.write(((String)s).getBytes());
            out.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole import is one write transaction: import1 reads the Lisp stream and calls the
     * callback with SQL, which rewrites and runs it at version v. SQLException is wrapped because
     * a Lisp Function cannot throw it, and any failure rolls back both the database and the Lisp
     * state.
     */
    public void importDatabase(final InputStream in, final int v) {
        wtx(c->{
            loadCatalogue(c);
            try (final Statement s = c.createStatement()) {
                LispFCDB.import1(createLispStream(in), new Function() {
                    @Override public LispObject execute(LispObject sql) {
                        try {
                            _executeUpdate2(c, s, v, (String)sql.javaInstance());
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        return NIL;
                    }
                });
            }
            saveCatalogue(c);
            return null;
        });
    }

    private static Stream createLispStream(final InputStream in) {
        return new Stream(Symbol.SYSTEM_STREAM, in, Symbol.CHARACTER, false);
    }

    /**
     * Looks up LispFCDB.recMinChild for each version under the read lock; an empty set gives an
     * empty map.
     */
    public Map<Integer, Integer> mapRecMinChild(final Set<Integer> versions) {
        return (Map<Integer, Integer>)rw.rlock(ignored->{
            try {
                return db.withConn(c->{
                    loadCatalogue(c);
                    final Map<Integer, Integer> results = new HashMap<>();
                    for (final Integer v : versions) {
                        results.put(v, LispFCDB.recMinChild(v));
                    }
                    return results;
                });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Holds the write lock across the database transaction and the Lisp commit or rollback;
     * SQLException leaves as RuntimeException.
     */
    private <T>T wtx(final ExceptionalFunction<Connection, T> f) {
        return (T)rw.wlock(ignored->{
            try {
                return transactionally(f);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Lisp commits only after the database transaction returns; if either throws, NM-ROLLBACK runs
     * and the original throwable is rethrown.
     */
    private <T> T transactionally(final ExceptionalFunction<Connection, T> f) throws SQLException {
        try {
            final T result = db.transactionally(f);
            Lisp.fcdbSym("NM-COMMIT").execute();
            return result;
        } catch (final Throwable t) {
            Lisp.fcdbSym("NM-ROLLBACK").execute();
            throw t;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

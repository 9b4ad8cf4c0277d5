/*
 * Rewrites SQL that is written for a numbered version into physical SQL and runs it against a disk
 * database reached through a cache-aware connection pool. The rewriting is done by Lisp functions
 * such as physTransform and versionedSQL. They read a catalogue kept in Lisp special variables,
 * which is loaded from two compressed single-row blob tables before each operation and written
 * back when dirty. Writes run inside a transaction under RW2's write lock and then call NM-COMMIT,
 * or NM-ROLLBACK if anything throws. Queries, export and mapRecMinChild take the read lock
 * instead. Most public methods run inside specials.withSpecials so that the three Lisp variables
 * are bound for the call.
 */
package com.fensavio.platform.fcdb;

import com.fensavio.platform.fcdb.impl.FCResultSet;
import com.fensavio.platform.fcdb.impl.Lisp;
import com.fensavio.platform.fcdb.impl.LispFCDB;
import com.fensavio.platform.fcdb.impl.PhysicalDef;
import com.fensavio.platform.fcdb.impl.cache.CacheAwareConnection;
import com.fensavio.platform.fcdb.impl.cache.CacheAwareConnectionPool;
import com.fensavio.platform.fcdb.impl.cache.WriteThroughCache;
import com.fensavio.platform.fcfs.RW2;
import com.fensavio.platform.fcutil.persistence.impl.disk.DB;
import com.fensavio.platform.fcutil.persistence.impl.disk.ExceptionalFunction;
import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil3.Specials;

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

import static com.fensavio.platform.fcdb.impl.Lisp.fcdbSym;
import static com.fensavio.platform.fcdb.impl.LispFCDB.catalogueDirty;
import static com.fensavio.platform.fcdb.impl.LispFCDB.catalogueTablesDirty;
import static com.fensavio.platform.fcdb.impl.LispFCDB.catalogueVersionsDirty;
import static com.fensavio.platform.fcdb.impl.LispFCDB.deleteCatalogueTablesExcept;
import static com.fensavio.platform.fcdb.impl.LispFCDB.export;
import static com.fensavio.platform.fcdb.impl.LispFCDB.getCatalogueTables;
import static com.fensavio.platform.fcdb.impl.LispFCDB.getCatalogueVersions;
import static com.fensavio.platform.fcdb.impl.LispFCDB.markCatalogueClean;
import static com.fensavio.platform.fcdb.impl.LispFCDB.physTransform;
import static com.fensavio.platform.fcdb.impl.LispFCDB.recMinChild;
import static com.fensavio.platform.fcdb.impl.LispFCDB.setCatalogue2;
import static com.fensavio.platform.fcdb.impl.LispFCDB.squashVersions;
import static com.fensavio.platform.fcdb.impl.LispFCDB.versionedSQL;
import static com.fensavio.platform.fcutil.util.L.mapcar;
import static com.fensavio.platform.fcutil3.TimeAccumulator.record;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static org.armedbear.lisp.Lisp.NIL;

public class FCDB
{
    // deleteDatabase collects garbage tables only every initialTableGC-th time it deletes data
    private static final int initialTableGC = 50;
    /**
     * Starts at 1 so that the first deleteDatabase with statements already collects garbage. After
     * that the counter is reset to 50, and deletes 2 to 50 bring it down to 1, so the 51st reaches
     * 0 and collects again.
     */
    private int nextTableGC = 1;
    private final String dir;
    private final RW2 rw = new RW2();
    private final DB db;
    private final WriteThroughCache<String> catTablesCache;
    private final WriteThroughCache<String> catVersionsCache;
    /**
     * Once true, makePhysicalDef uses the in-memory Lisp function instead of a PhysicalDef that
     * works on the connection.
     */
    private boolean nameTableInitialized = false;
    /**
     * Binds *CAT*, *NAMES* and *UNDO-LOG* around each call that needs the Lisp catalogue state.
     */
    private final Specials specials = createFCDBSpecials();

    private static Specials createFCDBSpecials() {

        // The three initializer forms below are listed in the same order as these three symbols.
        final List<Symbol> vars = asList(
                fcdbSym("*CAT*"),
                fcdbSym("*NAMES*"),
                fcdbSym("*UNDO-LOG*"));

        // Each initializer evaluates its form again every time it is executed, so each binding
        // gets a fresh value rather than a shared one.
        final List<Function> initializers = mapcar(s -> new Function() {
            @Override
            public LispObject execute() {
                return Lisp.eval(s);
            }
        }, asList(
                "(list (fcdb:make-catalogue :versions '(1)))",
                "(fcdb:initial-names)",
                "(list nil)"));

        return new Specials(vars,initializers);
    }

    public FCDB(String dir) throws SQLException {
        this.dir = dir;
        // Each cache is given a loader and a saver for its blob table, and both caches are handed
        // to the pool on the next lines.
        catTablesCache = new WriteThroughCache<>(this::loadCatalogueTables2, this::saveCatalogueTables1);
        catVersionsCache = new WriteThroughCache<>(this::loadCatalogueVersions2, this::saveCatalogueVersions1);
        db = new DB(new CacheAwareConnectionPool(new File(dir), new CacheAwareConnection.Cache[]{catTablesCache, catVersionsCache}));
        // Runs only after db exists, because it needs a transaction.
        ensureCatalogue();
    }

    private void ensureCatalogue() {
        try {
            // If a table already exists, the CREATE throws and the rest of the lambda does not
            // run. The exception is swallowed, so reopening an existing directory leaves the
            // stored catalogue as it is.
            specials.withSpecials(() -> db.transactionally(c -> {
                createBlobTable(c, "cat_tables_");
                createBlobTable(c, "cat_versions_");
                saveCatalogue(c);
                db.execUpdate(c, LispFCDB.errorTableDef());
                return null;
            }));
        } catch (Exception _e) {
            // ignored: the catalogue tables may already exist
        }
    }

    private void createBlobTable(Connection c, String tableName) throws SQLException {
        // Each blob table keeps exactly one row. saveBlob's UPDATE has no WHERE clause and
        // replaces that row, and loadBlob's SELECT expects a single result.
        db.execUpdate(c, String.format("CREATE TABLE %s(val BLOB(2 G))", tableName));
        db.execUpdate(c, String.format("INSERT INTO %s(val) VALUES(NULL)", tableName));
    }

    public void loadNameTable() throws SQLException {
        // Runs under the read lock. If loading or NameTableInit fails, the error is rethrown as a
        // RuntimeException and the flag stays false.
        specials.withSpecials( () -> rw.rlock(lock -> {
            try {
                db.withConn(c -> { loadCatalogue(c); return null; });
                NameTableInit.execute(this);
                nameTableInitialized = true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        }));
    }

    public DB _getDB() {
        return db;
    }

    public int[] executeUpdate(int version, String sql) throws SQLException {
        return record("FCDB.executeUpdate", () ->
                specials.withSpecials(() ->
                    wtx(c -> record("FCDB.executeUpdate.inner", () -> {
                        // The catalogue is loaded before the rewrite because physTransform reads
                        // it. It is saved afterwards so that catalogue changes made by the rewrite
                        // are persisted in the same transaction.
                        try (Statement st = c.createStatement()) {
                            loadCatalogue(c);
                            final int[] result = _executeUpdate2(c, st, version, sql);
                            saveCatalogue(c);
                            return result;
                        }
                    }))));
    }

    private int[] _executeUpdate2(Connection c, Statement st, int version, String sql) throws SQLException {
        return record("FCDB._executeUpdate2", () -> {
            // Each physical statement is expanded by versionedSQL into batch entries. One
            // executeBatch then runs them all and returns one count per entry.
            for (String s : physTransform1(sql, version, makePhysicalDef(c, version))) {
                addVersionedSQL(st, version, s);
            }
            return st.executeBatch();
        });
    }

    private Function makePhysicalDef(Connection c, int version) {
        if (nameTableInitialized) {
            return (Function) fcdbSym("IN-MEMORY-PHYSICAL-DEF").getSymbolFunction();
        } else {
            return new PhysicalDef(this, c, version);
        }
    }

    private List<String> physTransform1(String sql, int version, Function cb) {
        final List<String> results = record("FCDB.physTransform1", () -> physTransform(sql, version, cb));
        // An update that rewrites to nothing is treated as an error rather than silently doing
        // nothing.
        if (results.isEmpty()) {
            throw new RuntimeException("this had an empty transformation: " + sql);
        }
        return results;
    }

    /**
     * Skips physTransform: the given SQL goes straight to versionedSQL, but the catalogue is still
     * loaded and saved around it.
     */
    public int[] executeUpdateNoRename(int version, String sql) throws SQLException {
        return specials.withSpecials(() ->
               wtx(c -> {
                   try (Statement st = c.createStatement()) {
                       loadCatalogue(c);
                       addVersionedSQL(st, version, sql);
                       int[] result = st.executeBatch();
                       saveCatalogue(c);
                       return result;
                   }
        }));
    }

    // N.B. this may be used in a read-lock or write-lock.
    private synchronized void loadCatalogue(Connection c) throws SQLException {
        // Reloads only when the tables cache asks for it, and then loads both blobs. The method is
        // synchronized because several read-lock holders may call it at once.
        record("FCDB.loadCatalogue", () -> {
            if (catTablesCache.refreshRequired()) {
                loadCatalogue2(c);
                catTablesCache.clearRefreshRequired();
            }
            return null;
        });
    }

    private void loadCatalogue2(Connection c) throws SQLException {
        setCatalogue2(loadCatalogue1(c));
    }

    private List<String> loadCatalogue1(Connection c) throws SQLException {
        // The list order is tables first, then versions. setCatalogue2 and catalogue() both
        // receive this order.
        return record("FCDB.loadCatalogue1", () ->
                asList(catTablesCache.load(c), catVersionsCache.load(c)));
    }

    private String loadCatalogueTables2(Connection c) throws SQLException {
        return loadBlob(c, "cat_tables_");
    }

    private String loadCatalogueVersions2(Connection c) throws SQLException {
        return loadBlob(c, "cat_versions_");
    }

    private String loadBlob(Connection c, String table) throws SQLException {
        final ExceptionalFunction<ResultSet, String> rsMapper = rs -> {
            try {
                // The blob bytes are inflated and slurped into a string, which is the reverse of
                // saveBlob's deflating.
                return U.slurpStream(new InflaterInputStream(new BufferedInputStream(rs.getBlob(1).getBinaryStream())));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        return db.unique(execPreparedQuery(c, String.format("SELECT val FROM %s", table), rsMapper));
    }

    private void saveCatalogue(Connection c) throws SQLException {
        // Writes only the parts that are dirty. markCatalogueClean runs only after both saves
        // succeed, so a failed save leaves the catalogue marked dirty.
        if (shouldSaveCatalogue()) {
            if (catalogueTablesDirty()) {
                record("FCDB.saveCatalogue.tables", () -> {
                    catTablesCache.save(c, getCatalogueTables());
                    return null;
                });
            }
            if (catalogueVersionsDirty()) {
                record("FCDB.saveCatalogue.versions", () -> {
                    catVersionsCache.save(c, getCatalogueVersions());
                    return null;
                });
            }
            markCatalogueClean();
        }
    }
    private boolean shouldSaveCatalogue() {
        return catalogueDirty();
    }

    private void saveCatalogueTables1(Connection c, String catTables) throws SQLException {
        saveBlob(c, "cat_tables_", catTables);
    }
    private void saveCatalogueVersions1(Connection c, String catVersions) throws SQLException {
        saveBlob(c, "cat_versions_", catVersions);
    }

    private void saveBlob(Connection c, String table, String val) throws SQLException {
        // The Deflater is ended in finally so its native resources are released even when the
        // update fails.
        final Deflater deflater = new Deflater();
        try(PreparedStatement st = c.prepareStatement(format("UPDATE %s SET val = ?", table))) {
            // Compresses while the driver reads the stream, using a 4096-byte buffer.
            st.setBinaryStream(1, new DeflaterInputStream(new ByteArrayInputStream(val.getBytes()), deflater, 4096));
            st.executeUpdate();
        } finally {
            deflater.end();
        }
    }

    private void addVersionedSQL(Statement st, int version, String sql) throws SQLException {
        record("FCDB.addVersionedSQL", () -> {
            final List<String> stmts = versionedSQL(sql, version);
            // A statement that yields no versioned SQL is rejected.
            if (stmts.isEmpty()) {
                throw new RuntimeException("no statements to execute");
            }
            for (String s : stmts) {
                st.addBatch(s);
            }
            return null;
        });
    }

    // NOTE: closing returned result set will close connection...
    public ResultSet executeQuery(int ver, String query) throws SQLException {
        return record("FCDB.executeQuery", () ->
            specials.withSpecials(() -> {
                Connection conn = null;
                Statement st = null;
                // If something goes wrong, no result is returned and result set will not be closed
                // So we have to close connection and statement first
                try {
                    // The connection is created directly instead of through withConn because it
                    // must stay open after this method returns, until the result set is closed.
                    conn = record("FCDB.executeQuery.createConn", () -> db.createConn());
                    // An effectively final copy so that the lambda can capture it.
                    Connection conn2 = conn;
                    st = record("FCDB.executeQuery.createStatement", () -> conn2.createStatement());
                    // The statement is closed when its result set is closed.
                    st.closeOnCompletion(); // closed with result set
                    // The read lock is taken before the catalogue is loaded. On success it is
                    // handed to FCResultSet together with the connection. On failure it is
                    // released here, and the outer catch then closes the statement and the
                    // connection.
                    final Lock lock = rw.readLock();
                    record("FCDB.executeQuery.query_lock", () -> {
                        lock.lock();
                        return null;
                    });
                    try {
                        loadCatalogue(conn);
                        return new FCResultSet(conn, lock, _executeQuery2(conn, st, ver, query));
                    } catch (Throwable t) {
                        lock.unlock();
                        throw new RuntimeException(t);
                    }
                } catch (Exception e) {
                    db.closeQuietly(st);
                    db.closeQuietly(conn);
                    throw new RuntimeException(e);
                }
            })
        );
    }

    // N.B. this is used in a read-lock (for executeQuery and exportDatabase)
    private ResultSet _executeQuery2(Connection conn, Statement st, int ver, String query)
            throws SQLException {
        // Only the first statement of the transformation is run; _executeQuery1 then requires
        // versionedSQL to yield exactly one query.
        return _executeQuery1(st, ver, physTransform1(query, ver, makePhysicalDef(conn, ver)).get(0));
    }

    public ResultSet _executeQuery1(Statement st, int version, String query) throws SQLException {
        return record("FCDB._executeQuery1", () ->
                specials.withSpecials(() -> {
                    final List<String> stmts = versionedSQL(query, version);
                    if (stmts.size() != 1) {
                        throw new RuntimeException("expected one query but found: " + stmts);
                    }
                    try {
                        return record("FCDB._executeQuery1.st.executeQuery", () ->
                                st.executeQuery(stmts.get(0)));
                    } catch (Exception e) {
                        // The error message carries both the input query and the versioned SQL
                        // that failed.
                        throw new SQLException(String.format("failed:\n[%s]\n[%s]", query, stmts.get(0)), e);
                    }
                }));
    }

    public int[] cloneDatabase(int version) throws SQLException {
        return record("FCDB.cloneDatabase", () ->
                specials.withSpecials(() ->
                    wtx(c -> record("FCDB.cloneDatabase.inner", () -> {
                        loadCatalogue(c);
                        // Exactly two version numbers are expected; they are returned to the
                        // caller as an int[].
                        List<Integer> pair = LispFCDB.cloneVersion(version);
                        if (pair.size() != 2) {
                            throw new RuntimeException("expected 2 clones but got: " + pair.size());
                        }
                        saveCatalogue(c);
                        return ints(pair);
                    }))));
    }

    private static int[] ints(List<Integer> is) {
        int[] result = new int[is.size()];
        // Unboxes each Integer in list order.
        for (int i = 0; i < result.length; i++) result[i] = is.get(i);
        return result;
    }

    public void deleteDatabase(int version) {
        record("FCDB.deleteDatabase", () ->
            specials.withSpecials( () ->
                wtx(c -> record("FCDB.deleteDatabase.inner." + (nextTableGC <= 1 ? "squash" : "nosquash"), () -> {
                    loadCatalogue(c);
                    List<String> stmts = LispFCDB.deleteVersion(version);
                    int[] result;
                    // A delete with no statements returns null, leaves the counter unchanged and
                    // triggers no garbage collection.
                    if (stmts.isEmpty()) {
                        result = null;
                    } else {
                        if ( --nextTableGC <= 0 ) {
                            record("FCDB.deleteDatabase.gc", () -> {
                                this.nextTableGC = initialTableGC;
                                // Statements that drop garbage tables join the same batch as the
                                // delete, so they run in the same transaction. squashVersions runs
                                // afterwards.
                                stmts.addAll(collectGarbageTables1(c));
                                squashVersions();
                                return null;
                            });
                        }
                        result = record("FCDB.deleteDatabase.executeBatch", () -> executeBatch(c, stmts));
                    }
                    saveCatalogue(c);
                    return result;
                }))));
    }

    private int[] executeBatch(Connection c, Collection<String> sqls) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String s : sqls) {
                st.addBatch(s);
            }
            return st.executeBatch();
        }
    }

    private List<String> collectGarbageTables1(Connection c) throws SQLException {
        return collectGarbageTables(c);
    }

    private List<String> collectGarbageTables(Connection c) throws SQLException {
        // Passes the distinct physical table names found in tabs_ to deleteCatalogueTablesExcept
        // and returns the SQL it produces.
        return deleteCatalogueTablesExcept(execPreparedQuery(c, "SELECT DISTINCT(physical) FROM tabs_", rs -> rs.getString(1)));
    }

    private <T> List<T> execPreparedQuery(Connection c, String sql, ExceptionalFunction<ResultSet,T> rsMapper) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            // Maps rows in order. The result set is closed together with the statement.
            final ResultSet rs = st.executeQuery();
            final List<T> results = new LinkedList<>();
            while (rs.next()) {
                results.add(rsMapper.apply(rs));
            }
            return results;
        }
    }

    public List<String> catalogue() throws SQLException {
        // Returns the raw tables and versions strings through the caches without taking the read
        // lock.
        return specials.withSpecials(() -> db.withConn(this::loadCatalogue1));
    }

    public void exportDatabase(OutputStream out, int v) {
        specials.withSpecials( () -> rw.rlock(lock -> {
            try {
                return db.withConn(c -> {
                    loadCatalogue(c);
                    // Specs of kind EXPORT_SQL are written as they are. Specs of kind EXPORT_RES
                    // are run as queries and each row is printed. Specs of any other kind are
                    // skipped.
                    for (List<Object> spec : export(v)) {
                        if (spec.get(0).equals(EXPORT_SQL)) {
                            writeSQL(spec, out);
                        } else if (spec.get(0).equals(EXPORT_RES)) {
                            writeResult(c, v, spec, out);
                        }
                    }
                    // A final NIL line marks the end of the export.
                    write("NIL", out);
                    return null;
                });
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }));
    }
    static final int EXPORT_SQL = 0;
    static final int EXPORT_RES = 1;
    private void writeSQL(List<Object> spec, OutputStream out) { write(spec.get(1), out); }
    private void writeResult(Connection c, int version, List<Object> spec, OutputStream out) throws SQLException {
        // An EXPORT_RES spec holds, in order, the kind, the SQL, the column count and the printer
        // function.
        final int cols = (Integer) spec.get(2);
        final Function printer = (Function) spec.get(3);
        execQuery2(c, version, (String) spec.get(1), rs -> {
            LispObject record = NIL;
            // Conses onto the front and then calls nreverse, so with 3 columns the list ends up as
            // (c1 c2 c3). SQL NULL becomes NIL and every other value becomes its toString.
            for (int i = 1; i <= cols; i++) {
                Object o = rs.getObject(i);
                record = new Cons(o == null ? NIL : new SimpleString(o.toString()), record);
            }
            // The printer's result must be a Java String, because write casts it.
            write(printer.execute(record.nreverse()).javaInstance(), out);
            return null;
        });
    }

    private void execQuery2(Connection c,
                            int version,
                            String sql,
                            ExceptionalFunction<ResultSet, Void> f)
            throws SQLException {
        try(Statement st = c.createStatement()) {
            // Goes through _executeQuery2, so export queries are rewritten just like executeQuery.
            // The result set and statement are closed after the rows are consumed.
            try(ResultSet rs = _executeQuery2(c, st, version, sql)) {
                while (rs.next()) {
                    f.apply(rs);
                }
            }
        }
    }

    private static void write(Object s, OutputStream out) {
        try {
            // Writes one line per value, using the platform's default charset.
            out.write(((String) s).getBytes());
            out.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void importDatabase(InputStream in, int v) {
        specials.withSpecials(() -> wtx(c -> {
            loadCatalogue(c);
            try (Statement s = c.createStatement()) {
                // import1 calls the callback once for each SQL string it reads. Each one is
                // rewritten and run at once by _executeUpdate2 on the shared statement, and every
                // statement runs inside the single write transaction.
                LispFCDB.import1(createLispStream(in), new Function() {
                    @Override
                    public LispObject execute(LispObject sql) {
                        try {
                            _executeUpdate2(c, s, v, (String) sql.javaInstance());
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        return org.armedbear.lisp.Lisp.NIL;
                    }
                });
            }
            saveCatalogue(c);
            return null;
        }));
    }

    private static Stream createLispStream(InputStream in) {
        // Wraps the input as a Lisp character stream for import1.
        return new Stream(Symbol.SYSTEM_STREAM, in, Symbol.CHARACTER, false );
    }

    public Map<Integer,Integer> mapRecMinChild(Set<Integer> versions) {
        return specials.withSpecials(() ->
                rw.rlock(lock -> {
                    try {
                        return db.withConn(c -> {
                            loadCatalogue(c);
                            Map<Integer, Integer> results = new HashMap<>();
                            // One entry per requested version, each computed from the catalogue
                            // loaded under the read lock.
                            for (Integer v : versions) {
                                results.put(v, recMinChild(v));
                            }
                            return results;
                        });
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }));
    }

    private <T> T wtx(ExceptionalFunction<Connection,T> f) {
        // Every write path holds the write lock for the whole transaction, so readers never see a
        // half-applied catalogue.
        return rw.wlock(lock -> {
            try {
                return transactionally(f);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private <T> T transactionally(ExceptionalFunction<Connection, T> f) throws SQLException {
        try {
            T result = db.transactionally(f);
            // NM-COMMIT runs only after db.transactionally returns. NM-ROLLBACK runs on any
            // Throwable, including one thrown by NM-COMMIT, and the Throwable is then rethrown.
            fcdbSym("NM-COMMIT").execute();
            return result;
        } catch (Throwable t) {
            fcdbSym("NM-ROLLBACK").execute();
            throw t;
        }
    }
}

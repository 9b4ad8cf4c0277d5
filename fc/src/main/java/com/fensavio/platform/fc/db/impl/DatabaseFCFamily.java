/*
 * Manages one family of databases per key. Each family is backed by an FCDB directory under
 * data/fcdb and by two persisted maps: one from database id to version, and one from a fixed key
 * to the template's id. On first use of a key, the family recovers the stored versions, attaches
 * or creates the template, makes sure the template holds the tabs_ and cols_ catalog, and then
 * loads the FCDB name table. New databases are copies of the template, so they start with whatever
 * the template contains.
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fc.registry.ResourceList;
import com.fensavio.platform.fcdb.FCDB;
import com.fensavio.platform.fcdb.impl.Lisp;
import com.fensavio.platform.fcutil.util.Time;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.armedbear.lisp.Function;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.SimpleString;

import static com.fensavio.platform.fc.db.impl.DatabaseFCFamilyData.TEMPLATE_ID_KEY;

public class DatabaseFCFamily {
  /**
   * Replaces the Lisp GEN-UNIQ-NAME function so generated names come from Seq, for example W42
   * when Seq.next() returns 42; the static block installs it when the class loads.
   */
  public static void installOverrides() {
    Lisp.fcdbSym("GEN-UNIQ-NAME").setSymbolFunction(new Function() {
      public LispObject execute() {
        return new SimpleString("W" + Seq.next());
      }
    });
  }

  static {
    installOverrides();
  }

  private static Map<String, DatabaseFCFamily> instances = new HashMap<>();

  /**
   * Synchronized so that two threads asking for the same key share one family; construction,
   * including init, runs inside the lock.
   */
  public synchronized static DatabaseFCFamily instance(String key) {
    return instances.computeIfAbsent(key, k -> new DatabaseFCFamily(k));
  }

  public static DatabaseFCFamily neutralInstance() {
    return DatabaseFCFamily.instance("_");
  }

  public static DatabaseFC newNeutralDB() {
    return neutralInstance().newInstance();
  }

  private String id;
  protected FCDB fcdb;
  protected DatabaseFC template;
  private Map<Long, Integer> versions;
  private Map<String, Long> templateId;

  private DatabaseFCFamily(String id) {
    this.id = id;
    versions = DatabaseFCFamilyData.getVersions(id);
    templateId = DatabaseFCFamilyData.getTemplateId(id);
    init();
  }

  private void init() {
    Time.printMillisecondsToRun(String.format("DatabaseFCFamily[%s].init", id), () -> {
      try {
        fcdb = new FCDB("data/fcdb/" + id);
        crashRecoverVersions();
        template = observe(superfast(ensureTemplateVersion()));
        ensureTemplateHasNameCatalog();
        fcdb.loadNameTable();
      } catch (SQLException e) {
        throw new ExceptionInInitializerError(e);
      }
    });
  }

  /**
   * The template is a copy-on-write handle whose holder, and so its id, changes after a split; the
   * observer writes each new id back so that a restart reattaches to the current template.
   */
  private DatabaseFC observe(DatabaseFC db) {
    db.addObserver((observed, arg) -> {
      if (arg == ResourceList.ASPECT_ID)
        templateId.put(TEMPLATE_ID_KEY, ((DatabaseFC) observed)._getId());
    });
    return db;
  }

  /**
   * Replaces each stored version with the one mapRecMinChild gives for it; for example, an id
   * stored at version 3 whose entry maps 3 to 5 is moved to 5.
   */
  private void crashRecoverVersions() {
    Map<Integer, Integer> latestVersions = fcdb.mapRecMinChild(new HashSet<>(versions.values()));
    for (Long id : new HashSet<Long>(versions.keySet())) {
      Integer v = versions.get(id);
      Integer v2 = latestVersions.get(v);
      if (!v.equals(v2)) {
        versions.put(id, v2);
      }
    }
  }

  /**
   * Reattaches to the persisted template id if there is one; otherwise creates a template at
   * version 1 and persists its id.
   */
  private DatabaseFC ensureTemplateVersion() {
    if (templateId.containsKey(TEMPLATE_ID_KEY)) return new DatabaseFCImpl(this, templateId.get(TEMPLATE_ID_KEY));
    DatabaseFCImpl result = DatabaseFCImpl.newInstance(this, 1);
    templateId.put(TEMPLATE_ID_KEY, result._getId());
    return result;
  }

  private static DatabaseFC superfast(DatabaseFC fc) {
    return new DatabaseFCCoW(new DatabaseFCHolder(fc));
  }

  private void ensureTemplateHasNameCatalog() throws SQLException {
    // If either CREATE fails, for instance because the tables exist from an earlier run, no
    // catalog rows are written, which keeps them from being inserted twice.
    boolean success = templateExecuteAllUpdates(new String[] {
        "CREATE TABLE tabs_(logical varchar(255) primary key, physical varchar(255))",
        "CREATE TABLE cols_(tab varchar(255), logical varchar(255), physical varchar(255), primary key (tab, logical))"
    });
    if (success) {
      defTab("TABS_", new String[] {
          "LOGICAL", "PHYSICAL"
      });
      defTab("COLS_", new String[] {
          "TAB", "LOGICAL", "PHYSICAL"
      });
    }
  }

  private void defTab(String tab, String[] cols) throws SQLException {
    template._executeUpdateNoRename(
        String.format("INSERT INTO tabs_(logical, physical) VALUES('%s', '%s')", tab, tab));
    for (String col : cols)
      template._executeUpdateNoRename(String.format(
          "INSERT INTO cols_(tab, logical, physical) VALUES('%s', '%s', '%s')", tab, col, col));
  }

  private boolean templateExecuteAllUpdates(String[] statements) {
    boolean success = true;
    for (String s : statements) {
      try {
        template._executeUpdateNoRename(s);
      } catch (SQLException | RuntimeException e) {
        success = false;
      }
    }
    return success;
  }

  public DatabaseFC newInstance() {
    return template.copy();
  }

  public DatabaseFC _oldInstance(long id) {
    return superfast(new DatabaseFCImpl(this, id));
  }

  public FCDB _getFCDB() {
    return fcdb;
  }

  public Map<Long, Integer> _getVersions() {
    return versions;
  }

}

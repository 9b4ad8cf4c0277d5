/*
 * Opens the persistent tables named databases and template followed by the family key, storing
 * keys as strings and values as the bytes of their decimal text; for example, version 5 is stored
 * as the bytes of "5".
 */
package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fcdata.Data;

import java.util.Map;

class DatabaseFCFamilyData {
  public static final String TEMPLATE_ID_KEY = "id";

  public static Map<Long, Integer> getVersions(String familyKey) {
    return Data.getDatabase().getTable("databases" + familyKey, i -> i.toString(), Long::new,
        i -> i.toString().getBytes(), b -> new Integer(new String(b)));
  }

  public static Map<String, Long> getTemplateId(String familyKey) {
    return Data.getDatabase().getTable("template" + familyKey, s -> s, s -> s,
        i -> i.toString().getBytes(), b -> new Long(new String(b)));
  }
}

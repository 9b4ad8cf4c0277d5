/*
 * Binds ResourceList to database resources, handing creation, revival by id and id lookup to the
 * neutral DatabaseFC family instance.
 */
package com.fensavio.platform.fc.registry;

import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fc.db.impl.DatabaseFCFamily;

class  DatabaseList extends ResourceList<DatabaseFC> {
	DatabaseList(String tbl) { super(tbl); }
	DatabaseFC oldInstance(long id) { return DatabaseFCFamily.neutralInstance()._oldInstance(id); }
	long getId(DatabaseFC db) { return db._getId(); }
	DatabaseFC newInstance() { return DatabaseFCFamily.neutralInstance().newInstance();}
}

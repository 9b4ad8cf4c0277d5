/*
 * Hands out shared database and filesystem resources per platform and app, optionally narrowed to
 * a swirld. Each kind and scope has its own ResourceList backed by a named table. Every request
 * builds a dotted string key to look up or create the resource there.
 */
package com.fensavio.platform.fc.registry;

import com.fensavio.platform.fc.db.DatabaseFC;
import com.fensavio.platform.fc.fs.FilesystemFC;

public class FCRegistry {
	
	private static DatabaseList appDBs = new DatabaseList("app_db");
	private static DatabaseList swirldDBs = new DatabaseList("swirld_db");
	private static FilesystemList appFSs = new FilesystemList("app_fs");
	private static FilesystemList swirldFSs = new FilesystemList("swirld_fs");
	
	public static DatabaseFC getAppDB(int plat, String app) {
		return appDBs.getInstance(key(plat, app));
	}
	public static DatabaseFC getAppSwirldDB(int plat, String app, Object swirld) {
		return swirldDBs.getInstance(key(plat, app,swirld));
	}
	public static FilesystemFC getAppFS(int plat, String app) {
		return appFSs.getInstance(key(plat, app));
	}
	public static FilesystemFC getAppSwirldFS(int plat, String app, Object swirld) {
		return swirldFSs.getInstance(key(plat, app, swirld));
	}
	
	/**
	 * Joins the parts with dots, so key(0, "testapp") gives "0.testapp". Each rest element uses
	 * its string form, and a null one becomes "null".
	 */
	private static String key(Object first, Object... rest) {
		StringBuilder result = new StringBuilder(first.toString());
		for(int i = 0; i < rest.length; i++) {
			result.append('.').append(rest[i]);
		}
		return result.toString();
	}
	
}

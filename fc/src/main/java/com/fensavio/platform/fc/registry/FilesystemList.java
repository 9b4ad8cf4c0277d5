/*
 * Binds ResourceList to filesystem resources through FilesystemFC's static factory, revival and id
 * methods.
 */
package com.fensavio.platform.fc.registry;

import com.fensavio.platform.fc.fs.FilesystemFC;

class  FilesystemList extends ResourceList<FilesystemFC> {
	FilesystemList(String tbl) { super(tbl); }
	FilesystemFC oldInstance(long id) { return FilesystemFC._oldInstance(id); }
	long getId(FilesystemFC fs) { return fs._getId(); }
	FilesystemFC newInstance() { return FilesystemFC.newInstance(); }
}

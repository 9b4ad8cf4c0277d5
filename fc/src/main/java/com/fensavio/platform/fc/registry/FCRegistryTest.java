/*
 * Checks that repeated registry lookups with the same platform and app return the identical
 * filesystem and database objects.
 */
package com.fensavio.platform.fc.registry;

import junit.framework.TestCase;

public class FCRegistryTest extends TestCase {
	public FCRegistryTest(String name) {
		super(name);
	}
	
	public void testRepeatableReads() throws Exception {
		assertSame(FCRegistry.getAppFS(0, "testapp"), FCRegistry.getAppFS(0, "testapp"));
		assertSame(FCRegistry.getAppDB(0, "testapp"), FCRegistry.getAppDB(0, "testapp"));
		
	}

}

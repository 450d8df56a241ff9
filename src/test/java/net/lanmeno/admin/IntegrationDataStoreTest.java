/*
 * Checks that an IntegrationDataStore for namespace test writes, reads and removes only keys under
 * test., and leaves keys of other namespaces untouched.
 */
package net.lanmeno.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import net.lanmeno.Servers;

import org.junit.Test;

public class IntegrationDataStoreTest {

	@Test
	public void storesAndLoadsOnlyTheNamespacesKeys() throws Exception {
		Servers.start();
		SfAdmin admin = new SfAdmin();
		// Registering the same namespace a second time returns false.
		assertTrue(IntegrationDataStore.registerNamespace(admin, "test"));
		assertFalse(IntegrationDataStore.registerNamespace(admin, "test"));
		IntegrationDataStore store = new IntegrationDataStore(admin, "test", "proj1");
		// These are written directly, so the checks below show store() removing test.gone and
		// keeping other.key.
		store.putData("test.gone", "old");
		store.putData("other.key", "stored");

		Properties source = new Properties();
		source.setProperty("test.a", "1");
		// A value of two quote characters is stored as an empty string, while the empty value of
		// test.gone removes that key.
		source.setProperty("test.empty", "\"\"");
		source.setProperty("test.gone", "");
		source.setProperty("other.b", "2");
		store.store(source);
		assertEquals("1", store.getData("test.a"));
		assertEquals("", store.getData("test.empty"));
		assertNull(store.getData("test.gone"));
		assertNull(store.getData("other.b"));

		Properties template = new Properties();
		template.setProperty("test.a", "default");
		template.setProperty("test.unset", "default");
		template.setProperty("other.key", "default");
		// load overwrites only namespace keys that hold a stored value, so test.unset and
		// other.key keep their defaults.
		store.load(template);
		assertEquals("1", template.getProperty("test.a"));
		assertEquals("default", template.getProperty("test.unset"));
		assertEquals("default", template.getProperty("other.key"));
		store.removeData("test.a");
		assertNull(store.getData("test.a"));
	}
}

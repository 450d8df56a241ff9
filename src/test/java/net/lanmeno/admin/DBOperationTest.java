/*
 * Checks DBOperation against rows whose ids start with dbt: the local-user list, a user's last
 * activation date, and clearing the authenticated.ldap rows. The setup deletes any earlier dbt
 * rows before inserting them again, so every run starts from the same rows. sql() runs any
 * statement and returns either the first column of the first row or the update count.
 */
package net.lanmeno.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import net.lanmeno.Servers;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBOperationTest {
	static DBOperation db;

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
		db = new DBOperation();
		// audit_change rows go first, then audit_entry, then sfuser, so a rerun finds no leftover
		// dbt rows.
		sql("delete from audit_change where audit_entry_id like ?", "dbt%");
		sql("delete from audit_entry where id like ?", "dbt%");
		sql("delete from sfuser where id like ?", "dbt%");
		// dbt-local carries true and dbt-remote false, so only dbt-local joins admin in the
		// getLocalUser check below.
		sql("insert into sfuser values (?, ?, ?), (?, ?, ?)", "dbt1", "dbt-local", true, "dbt2", "dbt-remote", false);
		// dbt-remote gets three status changes: Active, Active again, then Disabled. The test
		// expects the later Active, June 2021, and not the date of the last change.
		audit("dbt-a1", "2020-01-01 10:00:00", "Active");
		audit("dbt-a2", "2021-06-01 10:00:00", "Active");
		audit("dbt-a3", "2022-03-01 10:00:00", "Disabled");
	}

	static void audit(String id, String date, String status) throws Exception {
		sql("insert into audit_entry values (?, ?, ?)", id, "dbt2", Timestamp.valueOf(date));
		sql("insert into audit_change values (?, ?, ?)", id, "status", status);
	}

	/**
	 * For a query it reads only the first row, so it expects the query to return at least one row.
	 */
	static int sql(String sql, Object... values) throws Exception {
		try (Connection c = db.getDBConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			if (s.execute()) {
				ResultSet rs = s.getResultSet();
				rs.next();
				return rs.getInt(1);
			}
			return s.getUpdateCount();
		}
	}

	@Test
	public void localUsersAndLastActivation() throws Exception {
		assertEquals(new HashSet<Object>(Arrays.asList("admin", "dbt-local")), new HashSet<Object>(db.getLocalUser()));
		String date = db.getUserLastModifedDate("dbt-remote");
		// The date comes back in Date.toString form, so only the weekday, month, day and year are
		// checked. The time and zone in between depend on the JVM's zone.
		assertTrue(date, date.startsWith("Tue Jun 01 ") && date.endsWith(" 2021"));
		// dbt-local has no audit rows, so no date is found.
		assertNull(db.getUserLastModifedDate("dbt-local"));
	}

	@Test
	public void clearsOnlyTheAuthenticatedLdapRows() throws Exception {
		// A second name stored beside authenticated.ldap shows that the clear removes only that
		// name. It is deleted afterward.
		sql("insert into integration_data_value values (?, ?), (?, ?)", "authenticated.ldap", "x", "dbt.other", "y");
		db.clearAuthenticatedLDAPCache();
		assertEquals(0, sql("select count(*) from integration_data_value where name = ?", "authenticated.ldap"));
		assertEquals(1, sql("select count(*) from integration_data_value where name = ?", "dbt.other"));
		sql("delete from integration_data_value where name = ?", "dbt.other");
	}

	@Test
	public void missingRuntimeFileFails() throws Exception {
		Path moved = Paths.get(Servers.RUNTIME + ".moved");
		// With the runtime file moved away, getLocalUser must throw. The finally puts the file
		// back for the other tests.
		Files.move(Servers.RUNTIME, moved);
		try {
			db.getLocalUser();
			fail("no runtime file, yet local users");
		} catch (Exception expected) {
		} finally {
			Files.move(moved, Servers.RUNTIME);
		}
	}
}

/*
 * Logs in at localhost:18080, creates a group and expects it second in the list, after one
 * existing group, with the Id that createUserGroup returned. A wrong password makes the
 * constructor throw RemoteException.
 */
package net.lanmeno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import net.lanmeno.Servers;

import org.junit.Test;

public class TeamForgeClientTest {

	@Test
	public void createdGroupIsListedWithItsId() throws Exception {
		Servers.start();
		TeamForgeClient client = new TeamForgeClient("http://localhost:18080", "admin", "admin");
		GroupData group = client.createUserGroup("QA", "quality");
		GroupRow[] groups = client.getUserGroupList();
		assertEquals(2, groups.length);
		assertEquals(group.get("Id"), groups[1].get("Id"));
		assertEquals("QA", groups[1].get("FullName"));
		try {
			new TeamForgeClient("http://localhost:18080", "admin", "wrong");
			fail("logged in with a wrong password");
		} catch (RemoteException expected) {
		}
	}
}

/*
 * Tests the LDAP sync jobs and sync callables against the servers that Servers.start brings up
 * before each test. Each test runs a job or a callable, then reads the outcome back through
 * SfAdmin and Servers.mail: the sorted group names, user statuses and any sent messages. None of
 * the tests undoes its changes. Their assertions expect the same starting state every time, for
 * example only "Developers" as a group and "bgone" still Active.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.lanmeno.Servers;
import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.jobs.GroupSyncJob;
import net.lanmeno.ldapsync.jobs.UserDataSyncJob;
import net.lanmeno.ldapsync.jobs.UserSyncJob;
import net.lanmeno.sdk.GroupRow;
import net.lanmeno.sdk.UserData;

import org.junit.Before;
import org.junit.Test;

public class SyncJobsTest {

	@Before
	public void servers() throws Exception {
		// Runs before every test. The assertions expect it to restore the starting groups, users,
		// stored options and mailbox, so that one test's changes do not leak into the next.
		Servers.start();
	}

	/** The full names of the groups, sorted, each as often as it stands. */
	static List<String> groups() throws Exception {
		// A fresh SfAdmin reads the live list, so groups created by the job under test are
		// included.
		List<String> names = new ArrayList<String>();
		for (GroupRow group : new SfAdmin().getUserGroupList()) {
			names.add(group.get("FullName"));
		}
		// Sorting makes the comparison independent of the server's list order. Duplicates are
		// kept, so a group created twice would appear twice and fail the assertion.
		Collections.sort(names);
		return names;
	}

	/**
	 * Fetched anew on each call so that a status change made by a job is seen.
	 */
	static UserData user(String username) throws Exception {
		return new SfAdmin().getUserData(username);
	}

	@Test
	public void groupSyncCreatesTheMissingGroupsOfValidProfilesOnly() throws Exception {
		// Runs the Quartz job with a null execution context; the job is expected to work without
		// one.
		new GroupSyncJob().execute(null);
		// "Testers" is the group the run adds to the starting "Developers". With the default
		// options no mail goes out.
		assertEquals(Arrays.asList("Developers", "Testers"), groups());
		assertEquals(0, Servers.mail.getReceivedMessages().length);
	}

	@Test
	public void groupSyncReadsTheBaseOptionsWhenProfilesAreOff() throws Exception {
		// Servers.store takes alternating keys and values. Turning the external profiles off and
		// searching from the directory root adds "Archived" as well.
		Servers.store("ldap.sync.external.enabled", "false", "ldap.sync.group.search.scope", "dc=example,dc=com");
		new GroupSyncJob().execute(null);
		assertEquals(Arrays.asList("Archived", "Developers", "Testers"), groups());
	}

	@Test
	public void disabledGroupSyncCreatesNothing() throws Exception {
		// With the job switched off, only the starting group remains.
		Servers.store("ldap.sync.group.job.enabled", "false");
		new GroupSyncJob().execute(null);
		assertEquals(Arrays.asList("Developers"), groups());
	}

	@Test
	public void jobsWithoutStoredProfilesChangeNothing() throws Exception {
		// Without the stored "profiles" data, both callables return null and leave groups and user
		// statuses as they were.
		new IntegrationDataStore(new SfAdmin(), "authManager", "user1003").removeData("profiles");
		assertNull(new GroupSync().call());
		assertNull(new UserSync().call());
		assertEquals(Arrays.asList("Developers"), groups());
		assertEquals("Active", user("bgone").get("Status"));
	}

	@Test
	public void mailWithoutRecipientIsNotSent() throws Exception {
		Servers.store("ldap.sync.mail.enabled", "true");
		// Mail is switched on but its recipient option is removed. The sync itself still runs and
		// creates "Testers", yet no message is sent.
		new IntegrationDataStore(new SfAdmin(), SfAdmin.defaultProperties()).removeData("ldap.sync.mail.to");
		assertNull(new GroupSync().call());
		assertEquals(Arrays.asList("Developers", "Testers"), groups());
		assertEquals(0, Servers.mail.getReceivedMessages().length);
	}

	@Test
	public void userSyncDisablesActiveUsersMissingFromLdap() throws Exception {
		// Only the user missing from LDAP is disabled; users found there keep their status.
		new UserSyncJob().execute(null);
		assertEquals("Disabled", user("bgone").get("Status"));
		assertEquals("Active", user("jdoe").get("Status"));
		assertEquals("Active", user("admin").get("Status"));
	}

	@Test
	public void userDataSyncCopiesChangedAttributes() throws Exception {
		// The data sync copies attributes but does not disable users, so "bgone" stays Active.
		new UserDataSyncJob().execute(null);
		UserData jdoe = user("jdoe");
		assertEquals("john.doe@example.com", jdoe.get("Email"));
		assertEquals("Example Corp", jdoe.get("Organization"));
		assertEquals("John Doe", jdoe.get("FullName"));
		assertEquals("Active", user("bgone").get("Status"));
	}

	@Test
	public void groupListSyncDoesNothing() throws Exception {
		Servers.store("ldap.sync.mail.enabled", "true");
		// Even with mail switched on, this callable returns null and sends nothing.
		assertNull(new GroupListSync().call());
		assertEquals(0, Servers.mail.getReceivedMessages().length);
	}

	@Test
	public void userSyncMailsItsReport() throws Exception {
		Servers.store("ldap.sync.mail.enabled", "true");
		// One message is expected: a multipart with a text summary first and a CSV report second,
		// one line per change.
		assertNull(new UserSync().call());
		MimeMessage[] messages = Servers.mail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertTrue(messages[0].getSubject().endsWith(" - User Sync Job"));
		MimeMultipart parts = (MimeMultipart) messages[0].getContent();
		// The trailing space keeps, for example, "Users Disabled = 10" from matching.
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Users Disabled = 1 "));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("UserSync_Report.csv", attachment.getFileName());
		// Trimming drops the line break that ends the CSV row.
		assertEquals("bgone, User Disabled", ((String) attachment.getContent()).trim());
	}

	@Test
	public void failingUserIsCountedAndTheRunGoesOn() throws Exception {
		// Makes the server fail on "jdoe". The run still processes three users and disables
		// "bgone", while the failed user keeps its status and is counted once.
		Servers.failingUser = "jdoe";
		UserSync sync = new UserSync();
		assertNull(sync.call());
		assertEquals(1, (int) sync.failedUserCount);
		assertEquals(3, (int) sync.processedUserCount);
		assertEquals("Disabled", user("bgone").get("Status"));
		assertEquals("Active", user("jdoe").get("Status"));
	}
}

/*
 * Starts the scheduler with an unknown class configured for the user.data job and expects only the
 * "group" and "user" jobs in JOB_GROUP; once ldap.sync.enabled is false, start returns null.
 */
package net.lanmeno.ldapsync.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import net.lanmeno.Servers;

import org.junit.Test;
import org.quartz.Scheduler;

public class LdapSyncLauncherTest {

	@Test
	public void schedulesTheConfiguredJobsWhenEnabled() throws Exception {
		Servers.start();
		Servers.store("ldap.sync.user.data.job.class", "net.lanmeno.NoSuchJob");
		Scheduler scheduler = (Scheduler) LdapSyncLauncher.start(false);
		try {
			String[] jobs = scheduler.getJobNames(LdapSyncLauncher.JOB_GROUP);
			Arrays.sort(jobs);
			assertArrayEquals(new String[] { "group", "user" }, jobs);
		} finally {
			// Quartz's shutdown(true) waits for running jobs to finish before returning.
			scheduler.shutdown(true);
		}
		Servers.store("ldap.sync.enabled", "false");
		assertNull(LdapSyncLauncher.start(false));
	}
}

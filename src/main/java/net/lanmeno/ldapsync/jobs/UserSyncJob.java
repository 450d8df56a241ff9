/*
 * Gives AbstractJob a new UserSync Callable to run on each firing.
 */
package net.lanmeno.ldapsync.jobs;

import java.util.concurrent.Callable;

import net.lanmeno.ldapsync.UserSync;

public class UserSyncJob  extends AbstractJob {
	
	protected Callable<?> getCallable() throws Exception {
		return new UserSync();
	}

}

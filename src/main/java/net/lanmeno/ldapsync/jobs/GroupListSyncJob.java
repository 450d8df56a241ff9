/*
 * Supplies a new GroupListSync as the Callable that AbstractJob runs on each firing.
 */
package net.lanmeno.ldapsync.jobs;

import java.util.concurrent.Callable;

import net.lanmeno.ldapsync.GroupListSync;

public class GroupListSyncJob extends AbstractJob {
    protected Callable<?> getCallable() throws Exception {
	return new GroupListSync();
    }
}

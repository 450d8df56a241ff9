/*
 * Supplies a new GroupSync as the Callable that AbstractJob runs on every firing.
 */
package net.lanmeno.ldapsync.jobs;

import java.util.concurrent.Callable;

import net.lanmeno.ldapsync.GroupSync;

public class GroupSyncJob extends AbstractJob {
    protected Callable<?> getCallable() throws Exception {
	return new GroupSync();
    }

}

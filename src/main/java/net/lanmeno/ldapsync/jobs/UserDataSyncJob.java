/*
 * Supplies a new UserDataSync as the Callable AbstractJob runs on each firing.
 */
package net.lanmeno.ldapsync.jobs;

import java.util.concurrent.Callable;

import net.lanmeno.ldapsync.UserDataSync;

public class UserDataSyncJob extends AbstractJob {

    protected Callable<?> getCallable() throws Exception {
        return new UserDataSync();
    }
}

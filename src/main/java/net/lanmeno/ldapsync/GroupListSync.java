/*
 * Runs no work of its own: its procedure() is empty.
 */
package net.lanmeno.ldapsync;

public class GroupListSync extends NSync {
    public GroupListSync() throws Exception {
        super();
    }

    @Override
    public void procedure() throws Exception {
    }
}

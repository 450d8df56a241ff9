/*
 * Creates a group through the admin connection for each directory group whose name is not yet
 * known, then reports how many it created. procedure() builds a map from existing group full names
 * to ids, then has LightweightDirectory walk the directory groups and call visit() once per search
 * result. visit() shares that map and the created-group counter with procedure(), and adds each
 * new group to the map. With external sync on, the walk repeats for each active, valid
 * authentication profile; otherwise it runs once with the options loaded at construction.
 */
package net.lanmeno.ldapsync;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.sdk.GroupData;
import net.lanmeno.sdk.GroupRow;

public class GroupSync extends NSync implements LightweightDirectory.Visitor<SearchResult> {
    /**
     * Maps group full name to id; it is rebuilt before each directory walk and extended by
     * visit(), so it must be set before visitGroups is called.
     */
    private Map<String, String> groups;
    private LightweightDirectory ldap;

    public GroupSync() throws Exception {
        super();
    }

    /**
     * Run the group sync looking for new groups.  The
     * <code>visit</code> method will perform the work
     * of adding the new groups.
     */
    @Override
    public void procedure() throws Exception {

        // Setting this flag lets call() decide afterwards whether to mail the report; it stays
        // false when group.job.enabled is absent or false.
        if(isEnabled("group.job")) {
        	isGroupJobEnabled = true;

            Date startDate = new Date();
            logger.info(getClass().getName()+" job start: " + new Date());

            setSubject(" - Group Sync Job");
            
            // Defaults to true, so without the property each stored authentication profile drives
            // its own walk.
            if(Boolean.valueOf(options.getProperty("ldap.sync.external.enabled","true"))) {
                ArrayList<AuthenticationProfile> profiles = getAuthenticationProfiles();
                for (AuthenticationProfile profile : profiles) {
                    try {
                        if(profile.isActive()) {
                            profile.getLoginModule();
                            if(profile.isValidSyncSource()) {
                                profile.setLdapServerOpts(options);
                                // The map is reloaded per profile to get the current group list,
                                // and a new directory is built from options after
                                // setLdapServerOpts(options) has been applied.
                                this.groups = groupNameMap();
                                this.ldap = new LightweightDirectory(options);
                                this.ldap.visitGroups(this);
                            }
                        }
                    }catch (NamingException ne) {
                        // A failing profile is logged, once briefly and once with its stack trace
                        // at FINE, and the loop goes on to the next profile.
                        logger.log(Level.SEVERE, "NamingException while processing the profile  "
                                + "'" + profile.getName() + "'. "+ "Exception is " + ne.getMessage());
                        logger.log(Level.FINE, "NamingException while processing the profile  "
                                + "'" + profile.getName() + "'. "+ "Exception is " + ne.getMessage(), ne);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while processing the profile  "
                                + "'" + profile.getName() + "'. "+ "Exception is " + e.getMessage());
                        logger.log(Level.FINE, "Exception while processing the profile  "
                                + "'" + profile.getName() + "'. "+ "Exception is " + e.getMessage(), e);
                    }
                }

            } else {
                this.groups = groupNameMap();
                this.ldap = new LightweightDirectory(this.options);
                this.ldap.visitGroups(this);
            }
            
            report("################################################ ");
			report("#### Group Sync Job started: " + startDate.toString() + ".");
			report("#### Group Sync Job finished: " + new Date().toString() + ".");
			report("################################################ ");
			report("#### Summary ");
			report("################################################ ");
			// The count covers every walk in this run, since visit() increments it and nothing
			// here resets it.
			report("Groups Created = " + createdGroupCount + " ");
			report("################################################ ");
			
			// Registers the groupsync purpose, so call() attaches the lines visit() collected
			// under it as GroupSync_Report.csv; this does nothing when mail is off.
			setAttachmentFileName("groupsync", "GroupSync_Report.csv");

            logger.info(getClass().getName()+" job finish: " + new Date());

        } else {
        	isGroupJobEnabled = false;
            logger.warning(getClass().getName()+" job disabled.");
        }
    }

    /** Visitor for LightweightDirectory.visitGroups.
     * @see LightweightDirectory */
    @Override
    public void visit(SearchResult t) {
        // An empty default is passed, so a result lacking the attribute is skipped just below.
        String name = LightweightDirectory.getAttribute(t, options.stringOf("group.attribute.name"), "");
        logger.fine("Processing group: " + name);

        if (name.isEmpty()) {
            logger.fine("Group " + options.stringOf("group.attribute.name") + " attribute missing. " + t);
            return;
        }

        if (this.groups.containsKey(name)) {
            logger.fine("UserGroup '"+name+"' already exists. "+t);
            return;
        }

        String groupId = createGroup(name);
        if (groupId != null) {
        	// Recording the new id keeps a later result with the same name in this walk from
        	// creating the group a second time.
        	this.groups.put(name,groupId);
        	logger.info("UserGroup '"+name+"' added.");
            logger.fine("UserGroup '"+name+"' added as '"+groupId+"'.");
            attachment("groupsync", name + ", Group Added");
            createdGroupCount++;
        } else {
            logger.fine("UserGroup '"+name+"' not added.");
        }
    }

    /**
     * The name is passed as both arguments to createUserGroup, and the returned Id is the result;
     * a RemoteException is logged and yields null, which visit() treats as not added, while other
     * exceptions propagate.
     */
    private String createGroup(String fullName) {
		try {
			GroupData group = admin.createUserGroup(fullName, fullName);
			return group.get("Id");

		} catch (RemoteException e) {
			logger.severe("Creating group '"+fullName+"' failed; "+e.getMessage());
			logger.log(Level.FINE, "Creating group failed", e);
		}

		return null;
    }

    /**
     * Keys are FullName and values Id; if two groups share a FullName, the one listed later wins,
     * and a failure of getUserGroupList propagates to procedure().
     */
    private Map<String,String> groupNameMap() throws Exception{
        Map<String,String> map = new HashMap<String,String>();

        for (GroupRow group : admin.getUserGroupList()) 
            map.put(group.get("FullName"), group.get("Id"));

        return map;
    }

}

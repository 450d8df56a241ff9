package net.lanmeno.ldapsync;

import javax.naming.directory.SearchResult;

import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.sdk.UserData;
import net.lanmeno.util.Options;

/**
 * Copies the LDAP attributes named by ldap.sync.user.attribute.fullName, .email and .organization
 * into the FullName, Email and Organization of each user that UserSync's sources hold, where they
 * differ. Users that no source holds are left as they are.
 */
public class UserDataSync extends UserSync {

    public UserDataSync() throws Exception {
        super("user.data", "User Data Sync", "userdatasync");
    }

    @Override
    protected void found(UserData user, SearchResult entry, Options source) throws Exception {
        StringBuilder changes = new StringBuilder();
        for (String field : new String[] { "FullName", "Email", "Organization" }) {
            String attribute = source.stringOf("user.attribute." + Character.toLowerCase(field.charAt(0)) + field.substring(1));
            String value = LightweightDirectory.getAttribute(entry, attribute, null);
            if (value != null && !value.equals(user.get(field))) {
                user.set(field, value);
                changes.append(user.get("Username") + ", " + field + ", " + value + "\n");
            }
        }
        if (changes.length() > 0) {
            admin.setUserData(user);
            updatedUserCount++;
            logger.info("User '" + user.get("Username") + "' updated.");
            attachment(purpose, changes.toString().trim());
        }
    }

    @Override
    protected void notFound(UserData user) {
    }
}

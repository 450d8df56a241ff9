package net.lanmeno.ldapsync;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.directory.SearchResult;

import net.lanmeno.admin.DBOperation;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.ldapsync.util.LightweightDirectory;
import net.lanmeno.sdk.UserData;
import net.lanmeno.sdk.UserRow;
import net.lanmeno.util.Options;

/**
 * Disables each Active TeamForge user that is not local and that no LDAP source holds. The LDAP
 * sources are those GroupSync uses: each active profile that is a valid sync source, or the base
 * options once. With no source, no user is changed.
 */
public class UserSync extends NSync {
    private final String job;
    private final String title;
    protected final String purpose;

    public UserSync() throws Exception {
        this("user", "User Sync", "usersync");
    }

    /**
     * @param job the job name, whose flag is job.job.enabled
     * @param title the job's name in the subject and the report
     * @param purpose the attachment that lists the changes */
    protected UserSync(String job, String title, String purpose) throws Exception {
        super();
        this.job = job;
        this.title = title;
        this.purpose = purpose;
    }

    @Override
    public void procedure() throws Exception {

        if(isEnabled(job + ".job")) {
            // NSync.call() mails the report only when a job flag is true.
            isUserJobEnabled = true;

            Date startDate = new Date();
            logger.info(getClass().getName()+" job start: " + startDate);

            setSubject(" - " + title + " Job");

            syncUsers();

            report("################################################ ");
            report("#### " + title + " Job started: " + startDate.toString() + ".");
            report("#### " + title + " Job finished: " + new Date().toString() + ".");
            report("################################################ ");
            report("#### Summary ");
            report("################################################ ");
            report("Users Processed = " + processedUserCount + " ");
            report("Users Skipped = " + skippedUserCount + " ");
            report("Users Disabled = " + disabledUserCount + " ");
            report("Users Updated = " + updatedUserCount + " ");
            report("Users Without LDAP Data = " + noLDAPDataCount + " ");
            report("Users Failed = " + failedUserCount + " ");
            report("################################################ ");

            setAttachmentFileName(purpose, title.replace(" ", "") + "_Report.csv");

            logger.info(getClass().getName()+" job finish: " + new Date());

        } else {
            isUserJobEnabled = false;
            logger.warning(getClass().getName()+" job disabled.");
        }
    }

    /**
     * Skips local users and users that are not Active, and looks each other user up in the LDAP
     * sources until one holds it. A failure counts for that user only. A KeepAliveThread keeps the
     * session in use for the length of the run.
     */
    private void syncUsers() throws Exception {
        Map<LightweightDirectory, Options> sources = ldapSources();
        if (sources.isEmpty()) {
            logger.warning(getClass().getName()+" found no LDAP source; no user is changed.");
            return;
        }
        List<?> localUsers = new DBOperation().getLocalUser();

        Properties p = SfAdmin.defaultConnection();
        KeepAliveThread keepAlive = new KeepAliveThread(admin.stubFor(IGalroToSoap.class), admin.getSessionId(),
                p.getProperty("ctf.soap.provider.username", "admin"),
                SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password")), admin);
        keepAlive.start();
        try {
            for (UserRow user : admin.getUserList()) {
                if (interrupted) {
                    logger.warning(getClass().getName()+" job interrupted.");
                    break;
                }
                String username = user.get("Username");
                if (localUsers.contains(username) || !"Active".equals(user.get("Status"))) {
                    logger.fine("User '" + username + "' skipped.");
                    skippedUserCount++;
                    continue;
                }
                processedUserCount++;
                try {
                    syncUser(username, sources);
                } catch (Exception e) {
                    failedUserCount++;
                    logger.severe("Syncing user '" + username + "' failed; " + e.getMessage());
                    logger.log(Level.FINE, "Syncing user failed", e);
                }
            }
        } finally {
            keepAlive.requestStop();
            keepAlive.interrupt();
        }
    }

    private void syncUser(String username, Map<LightweightDirectory, Options> sources) throws Exception {
        for (Map.Entry<LightweightDirectory, Options> source : sources.entrySet()) {
            SearchResult entry = source.getKey().findUser(username);
            if (entry != null) {
                found(admin.getUserData(username), entry, source.getValue());
                return;
            }
        }
        noLDAPDataCount++;
        notFound(admin.getUserData(username));
    }

    /** A user that an LDAP source holds stays as it is. */
    protected void found(UserData user, SearchResult entry, Options source) throws Exception {
    }

    /** A user that no LDAP source holds is disabled. */
    protected void notFound(UserData user) throws Exception {
        user.set("Status", "Disabled");
        admin.setUserData(user);
        disabledUserCount++;
        logger.info("User '" + user.get("Username") + "' disabled.");
        attachment(purpose, user.get("Username") + ", User Disabled");
    }

    /**
     * Each source is a directory with the options it was opened with, which name its attributes.
     * A profile that fails is logged and passed over.
     */
    private Map<LightweightDirectory, Options> ldapSources() throws Exception {
        Map<LightweightDirectory, Options> sources = new LinkedHashMap<LightweightDirectory, Options>();
        if(Boolean.valueOf(options.getProperty("ldap.sync.external.enabled","true"))) {
            for (AuthenticationProfile profile : getAuthenticationProfiles()) {
                try {
                    if (profile.isActive() && profile.isValidSyncSource()) {
                        Options source = (Options) profile.setLdapServerOpts(options).clone();
                        sources.put(new LightweightDirectory(source), source);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while processing the profile  "
                            + "'" + profile.getName() + "'. "+ "Exception is " + e.getMessage());
                    logger.log(Level.FINE, "Exception while processing the profile", e);
                }
            }
        } else {
            sources.put(new LightweightDirectory(options), options);
        }
        return sources;
    }
}

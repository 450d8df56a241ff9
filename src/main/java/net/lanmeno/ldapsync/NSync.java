package net.lanmeno.ldapsync;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;
import net.lanmeno.ldapsync.util.AuthenticationProfile;
import net.lanmeno.util.MailWriter;
import net.lanmeno.sdk.TeamForgeClient;
import net.lanmeno.util.Options;

/**
 * Base class for sync jobs run as a Callable. Subclasses do their work in procedure(), and call()
 * then mails the report.
 */
public abstract class NSync implements Callable<Object> {
	protected Logger logger;
	protected SfAdmin admin;
	protected Options options;
	
	protected MailWriter mail;
	protected Boolean mailEnabled;

	protected Integer processedUserCount;
	protected Integer updatedUserCount;
	protected Integer disabledUserCount;
	protected Integer deletedUserCount;
	protected Integer skippedUserCount;
	protected Integer failedUserCount;
	protected Integer noLDAPDataCount;
	protected Integer processedGroupCount;
	protected Integer createdGroupCount;
	protected Integer createdUserCount;
	protected String message = "";
	protected String exceptionalMessage = "";


	public boolean interrupted;
	protected boolean isGroupJobEnabled;
	protected boolean isUserJobEnabled;
	protected boolean isAutoCreationJobEnabled;
	
	protected ArrayList<String> attachmentPurposes;

	/** Core constructor to allocate an admin connection and a logger.
	 * In addition, the configuration is read from the admin connection and,
	 * when mail is enabled, a MailWriter is prepared for use by the
	 * procedure() method.
	 * @see procedure()
	 * @throws Exception fails on common parameter problems, like email and ldap protocol
	 * parameters.*/
	protected NSync() throws Exception {
	
		 this.logger = Logger.getLogger(getClass().getName());

		 this.admin = new SfAdmin();	
		 // Options must be loaded before mail setup below, since both the mail flag and the mail
		 // settings come from them.
		 this.options = this.admin.idsOptions();

		 this.processedUserCount = 0;
		 this.updatedUserCount = 0;
		 this.disabledUserCount = 0;
		 this.deletedUserCount  = 0;
		 this.skippedUserCount = 0;
		 this.failedUserCount  = 0;
		 this.noLDAPDataCount  = 0;
		 this.processedGroupCount  = 0;
		 this.createdGroupCount  = 0;
		 this.createdUserCount = 0;
		 this.attachmentPurposes = new ArrayList<String>();
		 this.interrupted = false;
		 this.isGroupJobEnabled = false;
		 this.isUserJobEnabled = false;
		 this.isAutoCreationJobEnabled = false;
		 
		 // Absent means false.
		 this.mailEnabled = Boolean.valueOf(options.subset("mail.").getProperty("mail.enabled", "false"));
		 
		 if(mailEnabled) {
			 // mail is null unless mail.enabled is true and mail.to is set; without it mail stays off.
			 this.mail = getMailWriter();
			 this.mailEnabled = this.mail != null;
		 }else {
			 this.mail = null;
		 }	 
	}
	
	/** Run procedure() but catch any Exceptions; these are returned
	 * when the Threaded job is joined.
	 * @see procedure()
	 * @see ExecutorService
	 * @see Callable
	 * @returns null when successful, otherwise returns 
	 * the Exception that was caught. */
	@Override
	public Object call() throws Exception {
		// Exceptions are returned rather than thrown, so the Future result is the failure and null
		// means success.
		try {
			this.procedure();

			logger.log(Level.FINE,"mailEnabled: " + mailEnabled + " & isGroupJobEnabled: " + isGroupJobEnabled + " & isUserJobEnabled:" + isUserJobEnabled + " & isAutoCreationJobEnabled:" + isAutoCreationJobEnabled);

			// Mail is sent only if procedure() set at least one job flag.
			if(mailEnabled && (isGroupJobEnabled || isUserJobEnabled || isAutoCreationJobEnabled)) {
				logger.log(Level.FINE,"Mailer Called.");

				mail.init();

				// setAttachment runs once per registration, duplicates included.
				for (String purpose : attachmentPurposes) {				
					setAttachment(purpose);
				}

				mail.close();
				mail.reset();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,getClass().getName()+" call() failed: " + e.getMessage());
            logger.log(Level.FINE,"call.procedure()", e);
			return e;
		}
		
		return null;
	}
	
	/**
	 * Only sets the flag; procedure() implementations must check interrupted themselves.
	 */
	public void interrupt() {
		interrupted = true;
	}
	
	/** Method to be implemented by extended classes as the job's main operation.
	 * @see call()
	 * @throws Exception */
	protected abstract void procedure() throws Exception;
	protected String generateExceptionalReport() throws Exception {
		return null;
    }

	/** Manage the scheduling of an event procedure with the main configuration.
	 * @param str common portion of the event variable name.
	 * @return <code>true</code> when the scheduling option is enabled.
	 * @see Options */
	protected boolean isEnabled(String str) {
		// For example, "group.job" reads "group.job.enabled"; a missing key means false.
		return options.booleanOf(str+".enabled", "false");
	}

	protected void setSubject(String str) {
		if(mailEnabled) {
			// Each call appends to the subject, so a base subject "Sync" becomes "Sync - Group
			// Sync Job".
			String subStr = mail.properties().getProperty("mail.subject","");
			mail.properties().setProperty("mail.subject", subStr + str);
		}
	}

	protected void setAttachment(String purpose) throws MessagingException {
		if(mailEnabled) {
			logger.fine("setAttachment:: mail."+purpose);
			mail.setAttachment("mail."+purpose);
		}
	}

	protected void setAttachment(String purpose, final String msg) throws MessagingException {
		if(mailEnabled) {
			logger.fine("setAttachment:: mail."+purpose + " Message: " + msg);
			mail.properties().setProperty("mail."+purpose, msg);
			mail.setAttachment("mail."+purpose);
		}
	}

	protected void setAttachmentFileName(final String filename) {
		if(mailEnabled) {
			// This variant always uses the purpose "general2".
			mail.properties().setProperty("mail.general2.filename", filename);
			attachmentPurposes.add("general2");
		}
	}

	protected void setAttachmentFileName(String purpose, final String filename) {
		if(mailEnabled) {
			mail.properties().setProperty("mail."+purpose+".filename", filename);
			attachmentPurposes.add(purpose);
		}
	}

	protected void report(String msg) {
		if(mailEnabled) {
			// msg is reassigned, so the log line also carries the newline when mail is enabled.
			msg = msg + "\n";
			mail.append(msg);
		}

		logger.info(msg);
	}

	protected void attachment(String purpose, final String msg) {
		if(mailEnabled) {
			// Lines build up in "mail.<purpose>", one per call and newline-terminated; for
			// example, "mail.groupsync".
			mail.properties().setProperty("mail."+purpose, mail.properties().getProperty("mail."+purpose, "") + msg + "\n");
		}
		logger.fine("Attachment Message: " + msg);
	}

	protected void exceptionalAttachment(String purpose, final String msg) {
		if(mailEnabled) {
			mail.properties().setProperty("mail."+purpose, mail.properties().getProperty("mail."+purpose, "") + msg + "\n");
			logger.fine("Exceptional Attachment: " + mail.properties().getProperty("mail."+purpose, "") + msg + "\n");
		}else{
			logger.fine("Exceptional attachment message not set: " + msg + "\n");
		}

	}
			
	/** Prepare a MailWriter to compose and send an email message given the class configuration.
	 * @return MailWriter object when enabled by the mail.to record.
	 * @return <code>null</code> when disabled.
	 * @see MailWriter
	 * @see Options */
	MailWriter getMailWriter() {
		// mail.to is read from the full options, not the mail subset.
		String dest = options.optional("mail.to", null);
		return dest != null && !dest.isEmpty() ? new MailWriter(mailOptions()) : null;	
	}
	
	/** Prepare Properties to configure email send operations.
	 * @return Properties object.
	 * @see Properties
	 * @see Options */
	Properties mailOptions() {
		Properties p = options.subset("mail.");
		logger.fine("Mail Options Full : " + options);
		logger.fine("Mail Options Starting: " + p);

		String v = p.getProperty("mail.password", null);	
		// A missing or blank password removes the auth settings, so SMTP is used without login.
		// Otherwise the password is decoded and auth is turned on.
		if (null == v || v.trim().length() == 0) {
			p.remove("mail.smtp.auth");
			p.remove("mail.password");
			p.remove("mail.username");
		} else {
			p.setProperty("mail.smtp.auth", "true");
			p.setProperty("mail.password", SfAdmin.deObfuscate(options, v));
		}
		// log a copy with the plain password masked
		Properties logged = new Properties();
		logged.putAll(p);
		if (logged.containsKey("mail.password")) {
			logged.setProperty("mail.password", "****");
		}
		logger.fine("Mail Options: " + logged);
		return p;
	}

    /**
     * Reads the profile list as JSON stored under "profiles" in the integration data store. JSON
     * field names map to lower case with dashes. An IOException is only logged; when no profile
     * text is read, the list is empty.
     */
    protected ArrayList<AuthenticationProfile> getAuthenticationProfiles() throws RemoteException {

        GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        Properties p = null;
        String profiles = null;

        try {
            p = SfAdmin.defaultConnection();
            String serverUrl = p.getProperty("ctf.soap.provider.url", "http://localhost:8080");
            String username = p.getProperty("ctf.soap.provider.username", "admin");
            // The stored password is decoded before it is used to log in.
            String password = SfAdmin.deObfuscate(p, p.getProperty("ctf.soap.provider.password"));

            TeamForgeClient client = new TeamForgeClient(serverUrl, username, password);
            IntegrationDataStore ds = new IntegrationDataStore(client, "authManager", "user1003");
            profiles = ds.getData("profiles");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error retrieving authentication profiles. Message: " + e.getMessage());
            logger.log(Level.FINE,  "Error retrieving authentication profiles" + e);
        }

        ArrayList<AuthenticationProfile> list = gson.fromJson(profiles, AuthenticationProfile.authProfileArrayListType);
        return list != null ? list : new ArrayList<AuthenticationProfile>();
    }

}

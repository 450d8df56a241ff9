package net.lanmeno;

import com.galroto.ce.soap60.standin.TeamForgeStandIn;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.lanmeno.admin.IntegrationDataStore;
import net.lanmeno.admin.SfAdmin;

/**
 * Starts once the servers that the example seed names (SOAP stand-in on 18080, LDAP on 10389 with
 * stubs/example.ldif, SMTP on 3025) and points the program at them; each start() reseeds the
 * stand-in, empties the mailboxes and stores crons that do not fire while tests run.
 */
public final class Servers {
	public static final Path RUNTIME = Paths.get("/opt/galroto/teamforge/runtime/conf/runtime-options.conf");
	public static GreenMail mail;
	/** LDAP searches whose filter names this user fail. */
	public static volatile String failingUser;

	public static synchronized void start() throws Exception {
		if (mail == null) {
			System.setProperty("ctf.soap.provider.properties", "stubs/soap-provider.properties");
			Files.createDirectories(RUNTIME.getParent());
			Files.copy(Paths.get("stubs/runtime-options.conf"), RUNTIME, StandardCopyOption.REPLACE_EXISTING);
			TeamForgeStandIn.start(18080, "stubs/seed.json");
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
			config.setSchema(null);
			config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
			config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
				@Override
				public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
					if (failingUser != null && request.getRequest().getFilter().toString().contains(failingUser)) {
						throw new LDAPException(ResultCode.UNAVAILABLE);
					}
				}
			});
			InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
			ldap.importFromLDIF(true, "stubs/example.ldif");
			ldap.startListening();
			mail = new GreenMail(ServerSetupTest.SMTP);
			mail.start();
		}
		TeamForgeStandIn.seed("stubs/seed.json");
		mail.purgeEmailFromAllMailboxes();
		failingUser = null;
		store("ldap.sync.group.job.cron", "0 0 0 1 1 ?", "ldap.sync.user.job.cron", "0 0 0 1 1 ?",
				"ldap.sync.user.data.job.cron", "0 0 0 1 1 ?");
	}

	/** Stores ldap.sync option values in the stand-in, as key, value, key, value... */
	public static void store(String... keysAndValues) throws Exception {
		IntegrationDataStore store = new IntegrationDataStore(new SfAdmin(), SfAdmin.defaultProperties());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			store.putData(keysAndValues[i], keysAndValues[i + 1]);
		}
	}
}

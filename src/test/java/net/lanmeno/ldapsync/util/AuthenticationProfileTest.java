/*
 * Tests AuthenticationProfile as read from JSON: which profiles count as valid sync sources, how
 * their LDAP settings are copied into Options, and that a profile's JSON reads back. VALID passes
 * every check, and each case changes one field by plain text replacement.
 */
package net.lanmeno.ldapsync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.util.List;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.junit.Test;

public class AuthenticationProfileTest {
	/**
	 * Gson accepts the single quotes because fromJson on a string parses leniently.
	 */
	static final String VALID = "{'active':true,'sync':true,'type':'myLdapExt','bind-user':'cn=user','bind-password':'pw',"
			+ "'login-module':{'module-options':{'java.naming.provider.url':'ldap://h','bindDN':'cn=dn',"
			+ "'bindCredential':'cred','baseCtxDN':'ou=people','baseFilter':'(uid={0})','rolesCtxDN':'ou=groups',"
			+ "'java.naming.referral':'follow','searchScope':'ONELEVEL_SCOPE'}}}";
	/** VALID with the bind settings on the profile only. */
	static final String NO_MODULE_BIND = VALID.replace("'bindDN':'cn=dn',", "").replace("'bindCredential':'cred',", "");

	static AuthenticationProfile read(String json) {
		// The dashed naming policy maps names such as "bind-password" to fields. The object is
		// wrapped in brackets because the target type is a list, and its only element is returned.
		List<AuthenticationProfile> profiles = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create()
				.fromJson("[" + json + "]", AuthenticationProfile.authProfileArrayListType);
		return profiles.get(0);
	}

	@Test
	public void validSyncSourceNeedsActiveSyncLdapExtAndBindSettings() {
		assertTrue(read(VALID).isValidSyncSource());
		// Each of these fails on its own: no type, inactive, type "ldap", or sync off.
		assertFalse(read(VALID.replace("'type':'myLdapExt',", "")).isValidSyncSource());
		assertFalse(read(VALID.replace("'active':true", "'active':false")).isValidSyncSource());
		assertFalse(read(VALID.replace("myLdapExt", "ldap")).isValidSyncSource());
		assertFalse(read(VALID.replace("'sync':true", "'sync':false")).isValidSyncSource());
		// Bind settings on the profile alone are enough, but then both bind-user and bind-password
		// are required.
		assertTrue(read(NO_MODULE_BIND).isValidSyncSource());
		assertFalse(read(NO_MODULE_BIND.replace("'bind-user':'cn=user',", "")).isValidSyncSource());
		assertFalse(read(NO_MODULE_BIND.replace("'bind-password':'pw',", "")).isValidSyncSource());
	}

	@Test
	public void ldapServerOptionsComeFromTheProfileForLdapAndFromTheModuleOtherwise() throws Exception {
		// The option "user.search.scope" is preset to check which values the copy overwrites.
		Options options = new Options(new ByteArrayInputStream(
				"namespace=ldap.sync\nldap.sync.user.search.scope=kept\n".getBytes("UTF-8")));
		// With type "Ldap" the credentials come from the profile's bind fields and the groups
		// scope from rolesCtxDN. The preset user scope is kept, no referral is set, and fullName
		// gets the default "fullname".
		read(VALID.replace("myLdapExt", "Ldap")).setLdapServerOpts(options);
		assertEquals("ldap://h", options.stringOf("provider.url"));
		assertEquals("cn=user", options.stringOf("provider.username"));
		assertEquals("pw", options.stringOf("provider.password"));
		assertEquals("ou=groups", options.stringOf("group.search.scope"));
		assertEquals("kept", options.stringOf("user.search.scope"));
		assertNull(options.getProperty("java.naming.referral"));
		assertEquals("fullname", options.stringOf("user.attribute.fullName"));

		options.setProperty("obfuscator.key", "k");
		read(VALID).setLdapServerOpts(options);
		assertEquals("cn=dn", options.stringOf("provider.username"));
		assertNotEquals("cred", options.stringOf("provider.password"));
		assertEquals("cred", SfAdmin.deObfuscate(options, options.stringOf("provider.password")));
		assertEquals("ou=people", options.stringOf("user.search.scope"));
		assertEquals("(uid={0})", options.stringOf("user.search.filter.expr"));
		assertEquals("follow", options.getProperty("java.naming.referral"));
		assertEquals("ONELEVEL_SCOPE", options.stringOf("searchScope"));

		// When the module lacks bindDN and bindCredential, the profile's bind-user and
		// bind-password are used instead.
		read(NO_MODULE_BIND).setLdapServerOpts(options);
		assertEquals("cn=user", options.stringOf("provider.username"));
		assertEquals("pw", SfAdmin.deObfuscate(options, options.stringOf("provider.password")));
	}

	@Test
	public void profileJsonReadsBack() {
		// Builds a profile from login-module JSON and checks that bindDN survives writing the
		// profile to JSON and reading it back.
		AuthenticationProfile profile = AuthenticationProfile.testProfileFactory("{'module-options':{'bindDN':'cn=dn'}}");
		assertEquals("cn=dn", read(profile.getProfileJSON()).getLoginModule().getFlatMap().get("bindDN"));
	}
}

package net.lanmeno.ldapsync.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The options of an authentication profile's login module, read from the profile JSON field
 * "module-options": java.naming.provider.url, bindDN, bindCredential, baseCtxDN, baseFilter,
 * rolesCtxDN, java.naming.referral, searchScope.
 */
public class LoginModule {
	private Map<String, String> moduleOptions = new HashMap<String, String>();

	public Map<String, String> getFlatMap() {
		return moduleOptions;
	}
}

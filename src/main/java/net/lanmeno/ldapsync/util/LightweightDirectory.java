package net.lanmeno.ldapsync.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

/**
 * An LDAP directory opened from the options ldap.sync.provider.url, .username and .password, with
 * java.naming.referral when set. Searches use the scope named by ldap.sync.searchScope
 * (OBJECT_SCOPE, ONELEVEL_SCOPE or SUBTREE_SCOPE; subtree when unset). The search settings are
 * read when the directory is opened.
 */
public class LightweightDirectory {

	public interface Visitor<T> {
		void visit(T t);
	}

	private final DirContext context;
	private final SearchControls controls = new SearchControls();
	private final String groupScope;
	private final String groupFilter;
	private final String userScope;
	private final String userFilter;

	public LightweightDirectory(Options options) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, options.stringOf("provider.url"));
		env.put(Context.SECURITY_PRINCIPAL, options.stringOf("provider.username"));
		env.put(Context.SECURITY_CREDENTIALS, SfAdmin.deObfuscate(options, options.stringOf("provider.password")));
		if (options.getProperty(Context.REFERRAL) != null) {
			env.put(Context.REFERRAL, options.getProperty(Context.REFERRAL));
		}
		String scope = options.optional("searchScope", "SUBTREE_SCOPE");
		controls.setSearchScope("OBJECT_SCOPE".equals(scope) ? SearchControls.OBJECT_SCOPE
				: "ONELEVEL_SCOPE".equals(scope) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
		groupScope = options.stringOf("group.search.scope");
		groupFilter = options.stringOf("group.search.filter.expr");
		userScope = options.stringOf("user.search.scope");
		userFilter = options.stringOf("user.search.filter.expr");
		context = new InitialDirContext(env);
	}

	/** Visits each entry that the group search finds. */
	public void visitGroups(Visitor<SearchResult> visitor) throws NamingException {
		NamingEnumeration<SearchResult> results = context.search(groupScope, groupFilter, controls);
		while (results.hasMore()) {
			visitor.visit(results.next());
		}
	}

	/** Returns the first entry of the user search, {0} standing for the username, or null. */
	public SearchResult findUser(String username) throws NamingException {
		NamingEnumeration<SearchResult> results = context.search(userScope, userFilter, new Object[] { username },
				controls);
		try {
			return results.hasMore() ? results.next() : null;
		} finally {
			results.close();
		}
	}

	/** The attribute's first value, or def when the entry lacks it. */
	public static String getAttribute(SearchResult result, String name, String def) {
		try {
			Attribute attribute = result.getAttributes().get(name);
			return attribute == null ? def : String.valueOf(attribute.get());
		} catch (NamingException e) {
			return def;
		}
	}
}

package net.lanmeno.admin;

import com.vasoftware.sf.common.system.utils.ObfuscatorData;
import com.vasoftware.sf.common.system.utils.ObfuscatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Logger;

import net.lanmeno.sdk.TeamForgeClient;
import net.lanmeno.util.Options;
import net.lanmeno.util.Resources;

/**
 * TeamForge client that logs in with the connection settings returned by
 * {@link #defaultConnection()}.
 */
public final class SfAdmin extends TeamForgeClient {

	static Logger logger = Logger.getLogger(SfAdmin.class.getName());

	/**
	 * Construct a new client.
	 */
	public SfAdmin() throws Exception {
		this(defaultConnection());
	}

	public SfAdmin(Properties p) throws Exception {
		// A missing URL, username or password property throws NoSuchElementException before the
		// superclass constructor runs.
		super(providerUrl(p), securityPrincipal(p), securityCredentials(p));
	}

	public Options idsOptions() throws Exception {
		return idsOptions(defaultProperties());
	}

	/**
	 * options serves both as connection settings, where namespace and workspace must be present,
	 * and as the template, so stored values overwrite its prefixed defaults in place.
	 */
	public Options idsOptions(Options options) throws Exception {
		new IntegrationDataStore(this, options).load(options);
		return options;
	}

	static String providerUrl(Properties p) {
		return SfAdmin.get(p, "ctf.soap.provider.url");
	}

	static String securityPrincipal(Properties p) {
		return SfAdmin.get(p, "ctf.soap.provider.username");
	}

	static String securityCredentials(Properties p) {
		return deObfuscate(p, SfAdmin.get(p, "ctf.soap.provider.password"));
	}

	static final String obfuscator_key = "obfuscator.key";
	static final String obfuscator_prefix = "obfuscator.prefix";

	/**
	 * Decoding runs when either setting is present, and the other falls back to its default. On
	 * any failure the input is returned unchanged, so a plain-text password passes through.
	 */
	public static String deObfuscate(Properties p, String text) {
		if (!has(p, obfuscator_key) && !has(p, obfuscator_prefix)) {
			return text;
		}
		try {
			String key = get(p, obfuscator_key, "OBFUSCATOR_KEY_PLACEHOLDER");
			String prefix = get(p, obfuscator_prefix, "{OBF}:");
			ObfuscatorData od = new ObfuscatorData(key, prefix);
			logger.fine("trying to deobfuscate");
			return od.deobfuscate(text);
		} catch (ObfuscatorException oe) {
			logger.fine("The input data is not a valid obfuscated data!! ");
			return text;
		} catch (Exception e) {
			logger.fine("Exception occured." + e);
			return text;
		}
	}

	public static String obfuscate(Properties p, String text) {
		if (!has(p, obfuscator_key) && !has(p, obfuscator_prefix)) {
			return text;
		}
		try {
			String key = get(p, obfuscator_key, "OBFUSCATOR_KEY_PLACEHOLDER");
			String prefix = get(p, obfuscator_prefix, "{OBF}:");
			ObfuscatorData od = new ObfuscatorData(key, prefix);
			logger.fine("trying to obfuscate");
			return od.obfuscate(text);
		} catch (ObfuscatorException oe) {
			logger.fine("The input data is not a valid obfuscated data!! ");
			return text;
		} catch (Exception e) {
			logger.fine("Exception occured." + e);
			return text;
		}
	}

	/**
	 * The default is trimmed as well, so a null default with a missing key throws
	 * NullPointerException.
	 */
	static String get(Properties p, String key, String def) {
		return p.getProperty(key, def).trim();
	}

	/**
	 * A missing key is an error, e.g. NoSuchElementException("missing namespace").
	 */
	static String get(Properties p, String key) {
		String value = p.getProperty(key);
		if (value != null) {
			return value.trim();
		}
		throw new NoSuchElementException("missing " + key);
	}

	/**
	 * Checks only keys stored directly in p; keys present only in its defaults are not seen, and a
	 * key set to an empty string counts as present.
	 */
	static boolean has(Properties p, String key) {
		return p.containsKey(key);
	}

	public static Properties defaultConnection() throws IOException {
		File file = new File(
				System.getProperty("ctf.soap.provider.properties",
						"/opt/galroto/teamforge/var/etc/soap-provider.properties"));
		File checkFile = new File("/opt/galroto/teamforge/add-ons/ctf_authentication_manager/scm.admin");
		// The marker takes precedence over the provider file and the system property.
		if (checkFile.exists() && checkFile.isFile()) {
			File runtimeFile = new File("/opt/galroto/teamforge/runtime/conf/runtime-options.conf");
			Properties p = Resources.loadProperties(new FileInputStream(runtimeFile));
			Properties prop = new Properties();
			prop.setProperty("ctf.soap.provider.url", "http://localhost:8080");
			prop.setProperty("ctf.soap.provider.username", "scmadmin");
			// Each runtime option falls back to a fixed default when absent.
			prop.setProperty("ctf.soap.provider.password", p.getProperty("SCM_ADMIN_PASSWORD", "{OBF}:A11IssZugC4YAr51erFe8w=="));
			prop.setProperty("obfuscator.prefix", p.getProperty("OBFUSCATION_PREFIX", "{OBF}:"));
			prop.setProperty("obfuscator.key", p.getProperty("OBFUSCATION_KEY", "OBFUSCATOR_KEY_PLACEHOLDER"));
			return prop;
		} else if (file.exists() && file.isFile()) {
			// try to load it
			return Resources.loadProperties(new FileInputStream(file));
		} else {
			logger.fine("using 'default.connection'");
			// Last resort: settings bundled beside this class on the classpath.
			return Resources.load(SfAdmin.class, "default.connection");
		}
	}

	public static Options defaultProperties() throws IOException {
		return new Options(Resources.resourceStream(SfAdmin.class, "default.properties"));
	}
}

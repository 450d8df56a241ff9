package net.lanmeno.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import net.lanmeno.Servers;
import net.lanmeno.util.Options;

import org.junit.BeforeClass;
import org.junit.Test;

public class SfAdminTest {

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@Test
	public void connectionComesFromTheMarkerThenTheFileThenTheResource() throws Exception {
		Path marker = Paths.get("/opt/galroto/teamforge/add-ons/ctf_authentication_manager/scm.admin");
		Files.createDirectories(marker.getParent());
		// While the marker file exists, defaultConnection returns the scmadmin user at port 8080,
		// ahead of any properties file.
		Files.createFile(marker);
		try {
			Properties p = SfAdmin.defaultConnection();
			assertEquals("scmadmin", p.getProperty("ctf.soap.provider.username"));
			assertEquals("http://localhost:8080", p.getProperty("ctf.soap.provider.url"));
		} finally {
			Files.delete(marker);
		}
		// With the marker gone, the file named by the ctf.soap.provider.properties system property
		// wins; Servers set it and it points to port 18080.
		assertEquals("http://localhost:18080", SfAdmin.defaultConnection().getProperty("ctf.soap.provider.url"));
		String file = System.getProperty("ctf.soap.provider.properties");
		// If the property names a missing file, the settings fall back to port 8080. The finally
		// restores the property, because the other tests in the JVM share it.
		System.setProperty("ctf.soap.provider.properties", "no-such-file");
		try {
			assertEquals("http://localhost:8080", SfAdmin.defaultConnection().getProperty("ctf.soap.provider.url"));
		} finally {
			System.setProperty("ctf.soap.provider.properties", file);
		}
	}

	@Test
	public void obfuscationRoundTripsWithAKeyAndPassesThroughWithout() {
		Properties p = new Properties();
		assertEquals("secret", SfAdmin.obfuscate(p, "secret"));
		assertEquals("{OBF}:x", SfAdmin.deObfuscate(p, "{OBF}:x"));
		p.setProperty("obfuscator.key", "key");
		String hidden = SfAdmin.obfuscate(p, "secret");
		assertTrue(hidden.startsWith("{OBF}:"));
		// The hidden form is more than the prefix added to the plain text.
		assertNotEquals("{OBF}:secret", hidden);
		assertEquals("secret", SfAdmin.deObfuscate(p, hidden));
		// Even with a key set, text without the prefix passes through unchanged.
		assertEquals("plain", SfAdmin.deObfuscate(p, "plain"));
	}

	@Test
	public void logsInAndReadsStoredOptionsOverTheDefaults() throws Exception {
		Options options = new SfAdmin().idsOptions();
		// stringOf adds the namespace prefix, so these checks read ldap.sync.provider.url and
		// ldap.sync.group.attribute.name.
		assertEquals("ldap://localhost:10389", options.stringOf("provider.url"));
		assertEquals("cn", options.stringOf("group.attribute.name"));
	}
}

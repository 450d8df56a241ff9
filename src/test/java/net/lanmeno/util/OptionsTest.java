/*
 * Checks Options read from properties text: "namespace" sets the prefix "ns.", lookups take keys
 * without it, and keys outside the namespace are left out of namespacedPropertyNames.
 * subset("mail.") keeps only "ns.mail.to" and returns it under "mail.to".
 */
package net.lanmeno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void readsKeysUnderTheNamespace() throws Exception {
		Options o = new Options(new ByteArrayInputStream(
				"namespace=ns\nns.a=1\nns.flag=true\nns.mail.to=x\nother.mail.from=y\n".getBytes("UTF-8")));
		assertEquals("ns.", o.prefix());
		assertEquals("1", o.stringOf("a"));
		assertNull(o.stringOf("b"));
		// A missing key yields null from stringOf and the given default from optional.
		assertEquals("d", o.optional("b", "d"));
		assertTrue(o.booleanOf("flag", "false"));
		// booleanOf falls back to its default text, here "false", when the key is missing.
		assertFalse(o.booleanOf("b", "false"));
		assertEquals(new TreeSet<String>(Arrays.asList("ns.a", "ns.flag", "ns.mail.to")), o.namespacedPropertyNames());
		assertEquals("mail.to", o.suffix("ns.mail.to"));
		Properties mail = o.subset("mail.");
		assertEquals(1, mail.size());
		assertEquals("x", mail.getProperty("mail.to"));
	}
}

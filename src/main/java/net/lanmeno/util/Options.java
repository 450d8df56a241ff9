package net.lanmeno.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties whose keys live under a namespace: the value of "namespace" followed by a dot. The
 * key arguments of stringOf, optional and booleanOf are read under that prefix.
 */
public class Options extends Properties {
	private static final long serialVersionUID = 1L;

	public Options(InputStream in) throws IOException {
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	public String prefix() {
		return getProperty("namespace") + '.';
	}

	/** Returns null when the key is absent. */
	public String stringOf(String key) {
		return getProperty(prefix() + key);
	}

	public String optional(String key, String def) {
		return getProperty(prefix() + key, def);
	}

	public boolean booleanOf(String key, String def) {
		return Boolean.valueOf(optional(key, def));
	}

	public Set<String> namespacedPropertyNames() {
		Set<String> names = new TreeSet<String>();
		for (String key : stringPropertyNames()) {
			if (key.startsWith(prefix())) {
				names.add(key);
			}
		}
		return names;
	}

	/** The part of a namespaced key after the prefix. */
	public String suffix(String key) {
		return key.substring(prefix().length());
	}

	/** The namespaced keys whose suffix starts with s, under that suffix. */
	public Properties subset(String s) {
		Properties p = new Properties();
		for (String key : namespacedPropertyNames()) {
			if (suffix(key).startsWith(s)) {
				p.setProperty(suffix(key), getProperty(key));
			}
		}
		return p;
	}
}

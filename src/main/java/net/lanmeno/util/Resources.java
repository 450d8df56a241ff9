/*
 * Loads Properties from a stream, or from a class-path resource found beside a class, and always
 * closes the stream.
 */
package net.lanmeno.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Resources {

	private Resources() {
	}

	/** Loads and closes the stream. */
	public static Properties loadProperties(InputStream in) throws IOException {
		Properties p = new Properties();
		try {
			// The finally closes the stream even when load throws.
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	public static Properties load(Class<?> c, String name) throws IOException {
		return loadProperties(resourceStream(c, name));
	}

	/** A missing resource is an IOException naming it. */
	public static InputStream resourceStream(Class<?> c, String name) throws IOException {
		// A relative name resolves against the class's package, and absence yields null rather
		// than an exception.
		InputStream in = c.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing resource " + name + " beside " + c.getName());
		}
		return in;
	}
}

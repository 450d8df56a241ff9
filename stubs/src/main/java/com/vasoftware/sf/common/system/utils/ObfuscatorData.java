/*
 * Stand-in for the host's obfuscator, with a scheme of its own: prefix + Base64 of the UTF-8 text
 * behind a marker, XORed with the key. Text without the prefix, or whose decoded form lacks the
 * marker, does not decode; values made by the host's own scheme are never decoded.
 */
package com.vasoftware.sf.common.system.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ObfuscatorData {
	private static final String MARKER = "stand-in:";

	private final byte[] key;
	private final String prefix;

	public ObfuscatorData(String key, String prefix) {
		this.key = key.getBytes(StandardCharsets.UTF_8);
		this.prefix = prefix;
	}

	public String obfuscate(String text) throws ObfuscatorException {
		return prefix + Base64.getEncoder().encodeToString(xor((MARKER + text).getBytes(StandardCharsets.UTF_8)));
	}

	public String deobfuscate(String text) throws ObfuscatorException {
		if (text == null || !text.startsWith(prefix)) {
			throw new ObfuscatorException("no prefix " + prefix);
		}
		String plain;
		try {
			plain = new String(xor(Base64.getDecoder().decode(text.substring(prefix.length()))), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ObfuscatorException("not Base64");
		}
		if (!plain.startsWith(MARKER)) {
			throw new ObfuscatorException("not obfuscated with this key");
		}
		return plain.substring(MARKER.length());
	}

	private byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		return data;
	}
}

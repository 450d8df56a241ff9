/*
 * Stand-in for the host's obfuscator exception.
 */
package com.vasoftware.sf.common.system.utils;

public class ObfuscatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObfuscatorException(String message) {
		super(message);
	}
}

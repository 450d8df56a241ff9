package net.lanmeno.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one user: "Username", "FullName", "Email", "Organization", "Status", read with get(name).
 */
public class UserData extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public UserData(Map<String, String> fields) {
		super(fields);
	}

	public void set(String name, String value) {
		put(name, value);
	}
}

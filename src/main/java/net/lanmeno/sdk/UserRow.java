package net.lanmeno.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one row of the user list: "Username", "FullName", "Email", "Organization", "Status", read with get(name).
 */
public class UserRow extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public UserRow(Map<String, String> fields) {
		super(fields);
	}
}

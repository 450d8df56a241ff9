package net.lanmeno.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one row of the user group list: "Id", "FullName", "Description", read with get(name).
 */
public class GroupRow extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public GroupRow(Map<String, String> fields) {
		super(fields);
	}
}

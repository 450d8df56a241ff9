package net.lanmeno.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one user group: "Id", "FullName", "Description", read with get(name).
 */
public class GroupData extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public GroupData(Map<String, String> fields) {
		super(fields);
	}
}

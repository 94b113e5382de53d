/*
 * Both methods synchronize on the instance, so helpers running on different threads see each
 * other's additions; adding a name twice keeps a single entry.
 */
package com.cylara.mobiaudit.survey;

import java.util.HashSet;
import java.util.Set;

/**
 * Names given to attachments while the survey screen is open, shared by its capture helpers.
 */
public class AttachmentNameRegistry {

	private final Set<String> names = new HashSet<>();

	public synchronized void addName(String name) {
		names.add(name);
	}

	public synchronized boolean contains(String name) {
		return names.contains(name);
	}
}

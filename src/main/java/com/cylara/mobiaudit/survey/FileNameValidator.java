/*
 * Returns true when a name must be rejected; the checks run before any file is touched.
 */
package com.cylara.mobiaudit.survey;

/**
 * Checks a file name that the page passes before a file is created under it.
 */
public class FileNameValidator {

	private static final String RESERVED = "\\/:*?\"<>|";

	public static boolean isInvalidName(String name) {
		if (name == null || name.trim().isEmpty() || name.contains("..")) return true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control characters below 32 and any character of RESERVED fail, so "a/b.jpg" is
			// rejected for its slash.
			if (c < 32 || RESERVED.indexOf(c) >= 0) return true;
		}
		return false;
	}
}

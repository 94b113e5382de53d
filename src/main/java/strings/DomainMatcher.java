/*
 * Compares two hosts or URLs case-insensitively; text without "://" is compared as it stands.
 */
package strings;

import android.net.Uri;

public class DomainMatcher {

	/**
	 * True when both name the same host, ignoring case. Each value is a host or a full URL; two
	 * nulls match.
	 */
	public static boolean sameDomain(String a, String b) {
		String hostA = host(a);
		String hostB = host(b);
		return hostA == null ? hostB == null : hostA.equalsIgnoreCase(hostB);
	}

	private static String host(String value) {
		if (value == null || !value.contains("://")) {
			return value;
		}
		return Uri.parse(value).getHost();
	}
}

/*
 * Trims surrounding blanks from ids, e.g. " 12 " becomes "12".
 */
package identifiers;

public class IdNormalizer {

	/**
	 * The id without surrounding blanks; null gives "".
	 */
	public static String normalize(String id) {
		return id == null ? "" : id.trim();
	}
}

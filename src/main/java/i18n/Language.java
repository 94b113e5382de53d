/*
 * Holds a language code as given, with no checks or normalization.
 */
package i18n;

public class Language {

	private final String code;

	public Language(String code) {
		this.code = code;
	}

	/**
	 * The two-letter ISO 639 code, e.g. "en".
	 */
	public String getCode() {
		return code;
	}
}

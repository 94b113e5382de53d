/*
 * Caches every string resource under its field name for the current locale, reading the whole
 * table on first use or on reload. Other languages are resolved on demand without touching the
 * app's configuration.
 */
package localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cylara.mobiaudit.BaseApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import i18n.Language;
import i18n.TranslationLoader;

/**
 * The app's texts by key, from its string resources in the current locale. A key comes either as
 * "R.string.name" or as the bare "name". An unknown key gives null.
 */
public class Localizer {

	private static final String PREFIX = "R.string.";

	private static Localizer instance;

	private Map<String, String> strings;

	public static synchronized Localizer getInstance() {
		if (instance == null) {
			instance = new Localizer();
		}
		return instance;
	}

	private static String name(String key) {
		// E.g. "R.string.title_inbox" and "title_inbox" both give "title_inbox".
		return key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key;
	}

	/**
	 * Reads all texts again, for the locale now in effect.
	 */
	public synchronized void reload() {
		// Builds a fresh map, reading every string at once, and then replaces the old one.
		strings = read(BaseApplication.getAppContext().getResources());
	}

	/**
	 * Reads the texts unless they are already read.
	 */
	public synchronized void initialize() {
		if (strings == null) {
			reload();
		}
	}

	private static Map<String, String> read(Resources resources) {
		Map<String, String> texts = new HashMap<>();
		for (Map.Entry<String, Integer> entry : TranslationLoader.getInstance().getIds().entrySet()) {
			texts.put(entry.getKey(), resources.getString(entry.getValue()));
		}
		return texts;
	}

	public synchronized String getString(String key) {
		if (key == null) {
			return null;
		}
		// A null key has already returned above, so a null lookup never triggers the first read.
		initialize();
		return strings.get(name(key));
	}

	/**
	 * The text in the given language, e.g. "de"; a language the app lacks gives the default text.
	 */
	public String getStringInLang(String key, String lang) {
		Integer id = key == null ? null : TranslationLoader.getInstance().getIds().get(name(key));
		if (id == null) {
			return null;
		}
		Context context = BaseApplication.getAppContext();
		// A copy of the configuration, so the app's own resources keep their locale.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(new Locale(lang));
		// The id is found by name in the shared table, then read from the resources of a context
		// built for that locale.
		return context.createConfigurationContext(config).getResources().getString(id);
	}

	public Language getCurrentLanguage() {
		Locale locale = BaseApplication.getAppContext().getResources().getConfiguration().locale;
		// Only the language part of the locale is kept, e.g. "en" for an en_US locale.
		return new Language(locale.getLanguage());
	}
}

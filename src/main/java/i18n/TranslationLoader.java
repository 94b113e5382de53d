/*
 * Builds, once and lazily, a map from each R.string field name to its resource id by reflection.
 */
package i18n;

import com.NEWmobiAudit.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The table of the app's string resources, by name.
 */
public class TranslationLoader {

	private static TranslationLoader instance;

	private Map<String, Integer> ids;

	public static synchronized TranslationLoader getInstance() {
		if (instance == null) {
			instance = new TranslationLoader();
		}
		return instance;
	}

	public synchronized void load() {
		Map<String, Integer> table = new HashMap<>();
		for (Field field : R.string.class.getFields()) {
			try {
				// The fields are static, so getInt takes null as the instance.
				table.put(field.getName(), field.getInt(null));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// The table is swapped in whole, so getIds never returns a half-filled map.
		ids = table;
	}

	public synchronized Map<String, Integer> getIds() {
		if (ids == null) {
			load();
		}
		return ids;
	}
}

/*
 * Loads the bundled urls.json asset into a cached list of URL items, parsed with Gson, behind a
 * lazily created singleton. getUrls loads the list on first use and reload re-reads the asset.
 * After an IOException the list keeps its previous value, which is null if no load has succeeded,
 * so getUrls then returns null and retries on its next call.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.URLListItem;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.io.IOUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class UrlListLoader {

	private static UrlListLoader instance;
	private ArrayList<URLListItem> urls;

	public static UrlListLoader getInstance() {
		if (instance == null) {
			instance = new UrlListLoader();
		}
		return instance;
	}

	private void loadUrls() {
		try {
			InputStream is = BaseApplication.getAppContext().getAssets().open("urls.json");
			String json = IOUtils.toString(is, StandardCharsets.UTF_8);
			IOUtils.closeQuietly(is);
			Gson jsonParser = new Gson();
			// The TypeToken subclass carries the generic type, so Gson builds URLListItem objects
			// rather than untyped maps.
			urls = jsonParser.fromJson(json, new TypeToken<ArrayList<URLListItem>>() {
			}.getType());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<URLListItem> getUrls() {
		if (urls == null) {
			reload();
		}
		return urls;
	}

	public void reload() {
		loadUrls();
	}

	public boolean isRemoteAllowed() {
		return false;
	}

}

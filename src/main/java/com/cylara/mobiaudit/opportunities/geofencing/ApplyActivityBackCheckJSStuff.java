/*
 * Gives the page two calls. One serialises the newest fix held by the application's geoBroker, and
 * the other ends the activity with RESULT_OK.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.Activity;
import android.location.Location;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.google.gson.JsonObject;

/**
 * The BackCheck bridge: the back-check page asks where the device is, to check it against the
 * location, and closes when done.
 */
public class ApplyActivityBackCheckJSStuff {

	private final ApplyActivity activity;

	public ApplyActivityBackCheckJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}

	/**
	 * The latest fix as {"latitude", "longitude", "accuracy", "time"}, or null without one.
	 */
	@JavascriptInterface
	public String getLocation() {
		// The broker may have no fix, for instance while it is not running; the page then receives
		// null.
		Location l = BaseApplication.getInstance().geoBroker.getCurrentLocationN();
		if (l == null) {
			return null;
		}
		JsonObject json = new JsonObject();
		json.addProperty("latitude", l.getLatitude());
		json.addProperty("longitude", l.getLongitude());
		json.addProperty("accuracy", l.getAccuracy());
		// time is the fix's epoch milliseconds from Location.getTime, which lets the page judge
		// its age. accuracy is in metres.
		json.addProperty("time", l.getTime());
		return json.toString();
	}

	@JavascriptInterface
	public void close() {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}

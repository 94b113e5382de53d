/*
 * Builds a JavaScript callback call, e.g. format(7, "ok", 2) gives OSM.executeCallback(7, "ok",
 * 2); a null argument array gives just the id.
 */
package js;

import com.google.gson.Gson;

/**
 * The script that answers a page's asynchronous call: OSM.executeCallback(id, args...), each
 * argument as a JSON value.
 */
public class JsCallbackFormatter {

	public static String format(int callbackId, Object... args) {
		Gson gson = new Gson();
		StringBuilder js = new StringBuilder("OSM.executeCallback(").append(callbackId);
		if (args != null) {
			for (Object arg : args) {
				js.append(", ").append(gson.toJson(arg));
			}
		}
		return js.append(");").toString();
	}
}

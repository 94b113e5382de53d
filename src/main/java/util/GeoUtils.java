/*
 * Straight-line distance in miles between a device location and a map point.
 */
package util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {

	private static final double METERS_PER_MILE = 1609.344;

	public static double distanceInMiles(Location from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude, results);
		// distanceBetween yields metres as a float; 1609.344 m gives 1.0.
		return results[0] / METERS_PER_MILE;
	}
}

/*
 * A snapshot written only through setters. setLocation copies latitude, longitude, accuracy and
 * time into a small Position, so later changes to that Location object do not reach it, and a null
 * Location clears the position. Status and distance default to zero until set.
 */
package com.cylara.mobiaudit.survey;

import android.location.Location;

/**
 * The current fix and its distance in metres from the survey's location, as the page reads it:
 * status -2 without a fix, -1 when the survey has no usable location.
 */
public class LocationWithDistance {

	private int status;
	private Position location;
	private double distance;

	static class Position {
		double latitude;
		double longitude;
		float accuracy;
		/**
		 * From Location.getTime(), milliseconds since the epoch.
		 */
		long timestamp;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setLocation(Location l) {
		if (l == null) {
			location = null;
			return;
		}
		location = new Position();
		location.latitude = l.getLatitude();
		location.longitude = l.getLongitude();
		location.accuracy = l.getAccuracy();
		location.timestamp = l.getTime();
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}

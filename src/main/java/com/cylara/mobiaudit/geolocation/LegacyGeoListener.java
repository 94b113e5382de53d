/*
 * Gets location fixes from the platform LocationManager rather than a fused client. The
 * constructor registers for GPS and network updates at once, each fix is stored and forwarded to
 * the broker, and stop unregisters both. The static requestUpdates applies the same registration
 * to any listener. getLocation returns null until the first fix arrives, and after that whichever
 * provider reported last.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Android's own GPS and network providers, used while the fused client is not connected. Each fix
 * is kept for getLocation and handed to the broker; nothing is read before the first fix.
 */
public class LegacyGeoListener implements LocationListener {

    private final LocationManager locationManager;
    private final GeoBroker broker;
    private Location location;

    public LegacyGeoListener(String id, Context ctx, int minTime, GeoBroker broker) {
        this.broker = broker;
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        requestUpdates(locationManager, minTime, this);
    }

    /**
     * Asks the device's GPS and network providers for a fix every minTime ms. Fixes arrive on the
     * main thread, as JavaScript calls may start this from another one.
     */
    public static void requestUpdates(LocationManager locationManager, int minTime, LocationListener listener) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device does not have are skipped, so only existing ones are asked.
            if (!locationManager.getAllProviders().contains(provider)) continue;
            try {
                // A minimum distance of 0 makes the updates depend on time alone. A missing
                // location permission throws SecurityException, which is printed, that provider is
                // skipped, and the other one is still tried.
                locationManager.requestLocationUpdates(provider, minTime, 0, listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public Location getLocation() {
        return location;
    }

    public void stop() {
        // Stops updates from both providers at once; getLocation keeps returning the last fix.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before forwarding, so getLocation already returns this fix if the broker asks for
        // it during the callback.
        this.location = location;
        broker.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

package app.listeners;

import android.location.Location;

/**
 * Receives each fix that GeoBroker accepts.
 */
public interface LocationChangeListener {
    void onLocationChanged(Location location);
}

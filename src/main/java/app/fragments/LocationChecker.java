/*
 * Decides whether the app may go on, given the device's location settings, and reports yes or no
 * through a callback that must be set with setCallback first. Fieldwork mode, a listed portal host
 * or a device without GPS hardware answers true at once. Otherwise a Google API client is
 * connected and, once connected, asks the settings API whether a high-accuracy request can be met.
 * That answer, or on connection failure the enabled state of the GPS and network providers,
 * chooses the verdict and any warning, error or system resolution dialog. The client answers later
 * through its listeners, which share the googleApiClient field.
 */
package app.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.cylara.mobiaudit.model.OfficeSettings;

import dialogs.MessageDialog;

import localization.Localizer;

import java.util.Arrays;
import java.util.HashSet;

public class LocationChecker {
    /**
     * Assigned just before connect and read by the connection listeners, which use it for the
     * settings query and disconnect it once the answer arrives.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Receives each verdict, where true means the caller may go on; checkLocationAccess reads it
     * without a null check, so it must be set first.
     */
    LocationCheckCallback callback;
    private final FragmentActivity activity;
    /**
     * Compared exactly against the URL text after its first eight characters, so a trailing slash,
     * path or port after the host prevents a match.
     */
    private static final HashSet<String> excludedHosts = new HashSet<String>(Arrays.asList(
            "portal-cn.example", "portal-cn-training.example",
            "portal-fr.example", "portal-fr-training.example",
            "portal-ww.example", "portal-ww-training.example",
            "portal-de.example", "portal-de-training.example",
            "portal-se.example", "portal-se-training.example"));

    public LocationChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void checkLocationAccess(String url) {
        // Fieldwork
        if (OfficeSettings.getInstance().isFieldwork()) {
            // Fieldwork skips every other check, including the URL parsing below.
            callback.onResult(true);
            return;
        }

        // Excluded hosts; the first 8 characters ("https://") are cut off
        String host = url.toLowerCase().substring(8);
        if (excludedHosts.contains(host)) {
            callback.onResult(true);
            return;
        }
        // Device has no gps
        if (!hasGpsFeature()) {
            callback.onResult(true);
            return;
        }
        // Anything thrown while building or starting the client reaches the catch below, which
        // reports false and then shows an error dialog.
        try {
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(activity);
            clientBuilder.addApi(LocationServices.API);
            clientBuilder.
                    addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // This request is used only to ask whether the current settings could
                            // satisfy high-accuracy updates every 3000 ms (fastest 1000 ms, no
                            // minimum distance); no updates are requested here.
                            LocationRequest mLocationRequest = LocationRequest.create();
                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            mLocationRequest.setInterval(3000);
                            mLocationRequest.setFastestInterval(1000);
                            mLocationRequest.setSmallestDisplacement(0);
                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                            builder.setAlwaysShow(true);
                            // The query runs asynchronously, and its answer reaches the result
                            // callback below on a later pass.
                            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                @Override
                                public void onResult(LocationSettingsResult result) {
                                    // The settings are known, so the client is let go.
                                    googleApiClient.disconnect();
                                    Status status = result.getStatus();
                                    LocationSettingsStates state = result.getLocationSettingsStates();
                                    // Only these three status codes produce a verdict; with any
                                    // other code the callback is never called.
                                    switch (status.getStatusCode()) {
                                        case LocationSettingsStatusCodes.SUCCESS:
                                            callback.onResult(true);
                                            break;
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            // With GPS hardware present but network location
                                            // unusable, the user only sees a GPS warning and the
                                            // check passes; in every other case the system
                                            // resolution dialog is started and the check reports
                                            // false.
                                            if (state.isGpsPresent() && !state.isNetworkLocationUsable()) {
                                                showEnableGpsDialog();
                                                callback.onResult(true);
                                            }
                                            else {
                                                try {
                                                    // The user's choice in that dialog comes back
                                                    // through the activity's onActivityResult with
                                                    // request code 2543, not through this class.
                                                    status.startResolutionForResult(activity, 2543);
                                                    callback.onResult(false);
                                                }
                                                catch (Exception e) {
                                                    // If the resolution cannot be started, the verdict
                                                    // is still false, with no dialog.
                                                    callback.onResult(false);
                                                }
                                            }
                                            break;
                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            // The settings cannot be fixed from a dialog here, so
                                            // the check passes and the user is not blocked.
                                            callback.onResult(true);
                                            break;
                                    }
                                }
                            });
                        }
                        @Override
                        public void onConnectionSuspended(int i) {}
                    });
            clientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // Without the client, the verdict comes straight from the LocationManager
                    // provider flags.
                    LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;
                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    }
                    catch (Exception e) {}
                    try {
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    }
                    catch (Exception e) {}
                    // Example: both providers off gives an error dialog and false; only GPS off
                    // gives a warning and true; GPS on gives true with no dialog.
                    if ((!gps_enabled) && (!network_enabled)) {
                        showServicesDisabledDialog();
                        callback.onResult(false);
                        return;
                    }
                    if (!gps_enabled) {
                        showEnableGpsDialog();
                    }
                    callback.onResult(true);
                }
            });
            // The field is set before connect so that onConnected can pass it to the settings
            // query and later disconnect it.
            googleApiClient = clientBuilder.build();
            googleApiClient.connect();
        }
        catch (Exception e) {
            callback.onResult(false);
            showErrorDialog(e);
        }
    }

    /**
     * Tests for GPS hardware, not whether GPS is switched on.
     */
    private boolean hasGpsFeature() {
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Replaces any earlier callback; later verdicts, including pending asynchronous ones, go to
     * the new one.
     */
    public void setCallback(LocationCheckCallback callback) {
        this.callback = callback;
    }

    /**
     * This dialog and the GPS warning share the fragment tag "dialog".
     */
    private void showServicesDisabledDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(localize("message_enable_location_services"));
        dialog.setButtonText(localize("R.string.button_ok"));
        dialog.show(fragmentManager, "dialog");
    }

    private void showEnableGpsDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(localize("R.string.title_warning"));
        dialog.setMessage(localize("message_allow_gps"));
        dialog.setButtonText(localize("R.string.button_ok"));
        dialog.show(fragmentManager, "dialog");
    }

    private void showErrorDialog(Exception e) {
        MessageDialog errorWindow = MessageDialog.newInstance();
        errorWindow.setTitle(localize("R.string.title_error"));
        // The message is a fixed English text, while the title and button come from Localizer.
        errorWindow.setMessage("Location Services check: unknown error");
        errorWindow.setException(e);
        errorWindow.setButtonText(localize("R.string.button_ok"));
        errorWindow.show(activity.getSupportFragmentManager(), "message_error");
    }

    private String localize(String key) {
        return Localizer.getInstance().getString(key);
    }

    /**
     * Called with true when the check passes or is skipped, and with false when location is off or
     * a resolution was started instead.
     */
    public interface LocationCheckCallback {
        void onResult(boolean isLocationServicesAllowed);
    }
}

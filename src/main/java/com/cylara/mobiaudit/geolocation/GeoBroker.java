/*
 * Collects device location from the Google Play services fused provider and falls back to a
 * LegacyGeoListener when the client can't connect. Each accepted fix is stored in latestLocation
 * and passed on to up to three change listeners. The constructor builds the client and two
 * broadcast PendingIntents, and start() connects or re-registers. onConnected then sends fused
 * updates to one of the two receivers, chosen by the debug flag and inSurvey, and both receivers
 * call back into onLocationChanged. A web page can call start, stop and getCurrentLocation, and
 * the fieldwork office setting makes most entry points return early.
 */
package com.cylara.mobiaudit.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;

import app.listeners.LocationChangeListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.api.GoogleApiClient;

public class GeoBroker  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GeoBroker.class.getName();

    public Location latestLocation;
    public Context mCtx;

    private GoogleApiClient mGoogleApiClient = null;
    private SurveyActivity surveyActivity = null;



    //Legacy Geolocation API
    private HashMap<String, LegacyGeoListener> geoListeners;
    private static final String V_LISTENER = "vListener";
    private WebView mWebView;

    /**
     * Read only in onConnected, so a change takes effect on the next start() or connection.
     */
    private boolean inSurvey;
    private LocationChangeListener changeListener;
    private LocationChangeListener changeListener2;
    private LocationChangeListener changeListenerLocationFixDialog;

    /**
     * Built on the first connection unless set earlier through the setter: high accuracy, a 3000
     * ms interval, a 1000 ms fastest interval and no minimum displacement.
     */
    LocationRequest mLocationRequest;

    PendingIntent pendingIntent;
    private PendingIntent pendingIntentSurveyProcess;

    public GeoBroker(Context ctx) {

        mCtx = ctx;

        //Legacy
        geoListeners = new HashMap<String, LegacyGeoListener>();

        // If the Play services classes fail verification, mGoogleApiClient stays null. In that
        // case start() does nothing and location lookups take the legacy path.
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();


            Intent intent = new Intent(BaseApplication.getAppContext(), LocatuionBroadcastReceiver.class);
            int flags = 0;
            int flagsSurveyProcess = 0;
            // From Android 12 (S) on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE
            // is added there. FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
            // replaces its extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                       flagsSurveyProcess  = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            }else{
                       flags = PendingIntent.FLAG_UPDATE_CURRENT;
                       flagsSurveyProcess  = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Targets LocatuionBroadcastReceiver, the default destination for fused updates.
            pendingIntent
                    = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456346, intent, flags);

            Intent intentSurveyProc = new Intent(BaseApplication.getAppContext(), LocationBroadcastReceiverSurveyProcess.class);


            // Targets LocationBroadcastReceiverSurveyProcess, used only when debugging is on and a
            // survey is in progress.
            pendingIntentSurveyProcess
                    = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 3456344, intentSurveyProc, flagsSurveyProcess);



        }catch (VerifyError ve){
            ve.printStackTrace();

        }


    }

    /**
     * Stops the listener registered under id and removes it, so a later startLegacy builds a fresh
     * one; an unknown id does nothing.
     */
    private synchronized void stop(String id) {
        LegacyGeoListener l = geoListeners.get(id);
        if (l != null) {
            l.stop();
            geoListeners.remove(id);
        }
    }


    public void fail() {


    }


    public LocationChangeListener getChangeListener() {
        return changeListener;
    }

    /**
     * Answers asynchronously through the page's geo.gotCurrentPosition. It returns without any
     * callback if the WebView, context or activity is unset, or in fieldwork mode.
     */
    @JavascriptInterface
    public void getCurrentLocation() {

        if (mWebView == null) return;
        if (mCtx == null) return;
        if (surveyActivity == null) return;
        if(OfficeSettings.getInstance().isFieldwork()) return;

        // Switched to the UI thread because JavascriptInterface calls arrive on a background
        // thread and the WebView must be driven from the UI thread.
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Location l = null;

                //Using Google API
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    l = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);
                }else if(mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {

                } else {
                    LegacyGeoListener legacy = geoListeners.get(V_LISTENER);
                    if (legacy == null) {
                        //Start
                        startLegacy();
                        legacy = geoListeners.get(V_LISTENER);
                    }
                    l = legacy.getLocation();
                }
                String data = null;
                // Built as JS call arguments, e.g. 52.1,4.3, 10.0,5.0,0.0,0.0,<millis>. A fix with
                // time 0 gets the current time, and a missing fix sends six nulls plus the current
                // time.
                if (l != null) data = "" + l.getLatitude() + "," + l.getLongitude() + ", " + l.getAltitude() + "," + l.getAccuracy() + "," + l.getBearing() + "," + l.getSpeed() + "," + (l.getTime() == 0 ? System.currentTimeMillis() : l.getTime());
                else data = "null,null,null,null,null,null," + System.currentTimeMillis();

                mWebView.loadUrl("javascript:geo.gotCurrentPosition(" + data + ")");
            }
        });
    }


    /**
     * Same source selection as getCurrentLocation, but returned directly. The result is null in
     * fieldwork mode, while connecting, with no fix, or at exactly 0.0,0.0, which counts as no
     * fix.
     */
    public Location getCurrentLocationN() {

        if (mCtx == null) return null;
        if (OfficeSettings.getInstance().isFieldwork()) return null;
        Location l = null;

        //Using Google API
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            l = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        } else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {

        } else {

            LegacyGeoListener legacy = geoListeners.get(V_LISTENER);
            if (legacy == null) {
                //Start
                startLegacy();
                legacy = geoListeners.get(V_LISTENER);
            }
            l = legacy.getLocation();
        }
        if(l==null) return null;
        if(l.getLatitude() == 0 && l.getLongitude() == 0) return null;
        return l;
    }


    public LocationRequest getmLocationRequest() {
        return mLocationRequest;
    }

    public boolean isInSurvey() {
        return inSurvey;
    }

    /**
     * Also called directly by start() with a null bundle, which is ignored. The one shared request
     * is registered against exactly one of the two PendingIntents.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(3000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setSmallestDisplacement(0);

        }

        if (MobiAuditApplication.debugEnabled && isInSurvey()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, pendingIntentSurveyProcess);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, pendingIntent);
        }


    }


    /**
     * A failed connection switches to the legacy listener, which polls every 3000 ms.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        //Start
        startLegacy();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Entry point for both broadcast receivers.
     */
    public void onLocationChanged(Location location) {
        success(location);

    }

    public void setActivity(SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
    }

    public void setChangeListener(LocationChangeListener l) {
        changeListener = l;
    }

    public void setChangeListener2(LocationChangeListener l) {

        changeListener2 = l;
    }

    public void setChangeListenerLocationFixDialog(LocationChangeListener changeListenerLocationFixDialog) {
        this.changeListenerLocationFixDialog = changeListenerLocationFixDialog;
    }

    public void setInSurvey(boolean inSurvey) {
        this.inSurvey = inSurvey;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;

    }

    public void setmLocationRequest(LocationRequest mLocationRequest) {
        this.mLocationRequest = mLocationRequest;
    }

    /**
     * When connected, both registrations are removed before onConnected re-registers, so updates
     * go only to the receiver that matches the current flags. Otherwise connect() later leads to
     * onConnected or onConnectionFailed, and if connect() throws, the legacy listener starts at
     * once.
     */
    @JavascriptInterface
    public void start() {

        if(OfficeSettings.getInstance().isFieldwork()) return;
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, pendingIntent);
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, pendingIntentSurveyProcess);

                onConnected(null);

            } else {
                try {
                    mGoogleApiClient.connect();
                } catch (Throwable e) {
                    e.printStackTrace();
                    startLegacy();
                }
            }
        }
    }

    //Legacy
    @JavascriptInterface
    public synchronized void startLegacy() {
        // Creates at most one listener under V_LISTENER. It shares the instance lock with
        // stop(String).
        if(OfficeSettings.getInstance().isFieldwork()) return;
        LegacyGeoListener l = geoListeners.get(V_LISTENER);
        if (l == null) {
            l = new LegacyGeoListener(V_LISTENER, mCtx, 3000, this);
            geoListeners.put(V_LISTENER, l);
        }
    }

    /**
     * This removes fused updates sent to either receiver and stops the legacy listener.
     */
    @JavascriptInterface
    public void stop() {


        // In fieldwork mode nothing is removed or stopped.
        if(OfficeSettings.getInstance().isFieldwork()) return;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, pendingIntent);
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, pendingIntentSurveyProcess);
        }
        stop(V_LISTENER);

    }

    /**
     * Drops fixes outside the coordinate ranges, e.g. latitude 91 or longitude -181, while ±90 and
     * ±180 pass. latestLocation is updated before the listeners are called in a fixed order.
     */
    public void success(Location location) {


        if (location != null) {
            boolean locationOK = true;

            if (location.getLatitude() > 90) locationOK = false;
            else if (location.getLatitude() < -90) locationOK = false;
            else if (location.getLongitude() > 180) locationOK = false;
            else if (location.getLongitude() < -180) locationOK = false;


            if (locationOK) {

                latestLocation = location;

                if (changeListener != null) {
                    changeListener.onLocationChanged(location);
                }

                if (changeListener2 != null) {
                    changeListener2.onLocationChanged(location);
                }
                if (changeListenerLocationFixDialog != null) {
                    changeListenerLocationFixDialog.onLocationChanged(location);
                }
            }

        }

    }


}

/*
 * Receives fused location broadcasts from GeoBroker's survey-process PendingIntent. It reads the
 * fix from the provider's location extra and forwards any non-null fix to the application's
 * GeoBroker.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cylara.mobiaudit.BaseApplication;

public class LocationBroadcastReceiverSurveyProcess extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        Bundle extras = intent.getExtras();
        Location location = extras.getParcelable("com.google.android.location.LOCATION");
        if(location != null) {
            BaseApplication.getInstance().geoBroker.onLocationChanged(location);

        }
    }
}

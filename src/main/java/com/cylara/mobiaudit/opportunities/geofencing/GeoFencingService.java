/*
 * Ties the geoBroker's running time to this service. onCreate starts the broker after the service
 * goes foreground, and onDestroy stops it, so location updates run exactly while the service
 * exists. Start commands add nothing beyond asking to be restarted. Binding is not offered.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

/**
 * Keeps the device's location up to date while the geofencing setting is on, so the opportunity
 * pages find a current fix. It runs in the foreground with a notification.
 */
public class GeoFencingService extends Service {

    private static final String CHANNEL_ID = "geofencing";
    private static final int NOTIFICATION_ID = 3456350;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.geofencing_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing, so the user cannot swipe it away while the service runs.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.toolbar_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.geofencing_notification))
            .setOngoing(true)
            .build());
        BaseApplication.getInstance().geoBroker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. The new instance
        // goes through onCreate again, which restarts the broker.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BaseApplication.getInstance().geoBroker.stop();
        // Removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

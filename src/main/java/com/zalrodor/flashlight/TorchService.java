/*
 * Keeps the torch on steadily for as long as the service runs. onCreate posts an ongoing
 * notification, starts the flash service that matches the platform version and switches the torch
 * on. onDestroy switches the torch off, stops that flash service and removes the notification.
 * serviceRunning, torchOn and notificationShown are static, so every instance shares them, and
 * they are separate from SosService's flags of the same names.
 */
package com.zalrodor.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class TorchService extends Service {

    static boolean notificationShown = false;
    private final String logTag = "TAG: " + getClass().getName();
    static boolean serviceRunning = false;
    static boolean torchOn = false;
    private NotificationManager notificationManager;
    private final int startStep = 0;

    public TorchService() {
    }

    private void setTorchMode(boolean p_on) {
        Log.d(logTag, "setTorchMode(" + p_on + ")");
        torchOn = p_on;

        // Unlike SosService, each switch first sends a start request to the flash service, so
        // setting the mode does not depend on startFlashService having run. Below API 21 only
        // torchOn changes.
        if (Build.VERSION.SDK_INT >= 23) {
            startService(new Intent(this, FlashService_v23.class));
            FlashService_v23.setTorchMode(p_on);
        } else if (Build.VERSION.SDK_INT >= 21) {
            startService(new Intent(this, FlashService_v21.class));
            FlashService_v21.setTorchMode(p_on);
        }
    }

    private void startFlashService() {
        Log.d(logTag, "startFlashService()");

        if (Build.VERSION.SDK_INT >= 23) {
            if (!FlashService_v23.serviceRunning)
                startService(new Intent(this, FlashService_v23.class));
        } else if (Build.VERSION.SDK_INT >= 21) {
            if (!FlashService_v21.serviceRunning)
                startService(new Intent(this, FlashService_v21.class));
        }
    }

    private void startNotification(String p_text) {
        Log.d(logTag, "startNotification(" + p_text + ")");

        notificationShown = true;
        PendingIntent l_pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
        // Stored so that stopNotification can cancel through the same manager.
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder l_builder;
        // Channel "default" and notification id 0 match SosService, so posting here replaces a
        // notification shown by that service.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("default", "Flashlight", importance);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);

            l_builder = new Notification.Builder(this, "default")
                                .setContentIntent(l_pi)
                                .setSmallIcon(R.drawable.flashlight);
        } else if (Build.VERSION.SDK_INT >= 21) {
            l_builder = new Notification.Builder(this)
                                .setContentIntent(l_pi)
                                .setSmallIcon(R.drawable.flashlight);
        } else {
            l_builder = new Notification.Builder(this)
                                .setContentIntent(l_pi)
                                .setSmallIcon(R.drawable.ic_flashlight_white_24dp);
        }

        l_builder
        .setContentTitle(getString(R.string.app_name))
        .setContentText(p_text)
        .setOngoing(true);

        Notification l_notification;
        // build() is available from API 16; older versions only offer getNotification().
        if (Build.VERSION.SDK_INT >= 16)
            l_notification = l_builder.build();
        else
            l_notification = l_builder.getNotification();
        notificationManager.notify(0, l_notification);
    }

    private void stopFlashService() {
        Log.d(logTag, "stopFlashService()");

        if (Build.VERSION.SDK_INT >= 23) {
            if (FlashService_v23.serviceRunning)
                stopService( new Intent(this, FlashService_v23.class));
        } else if (Build.VERSION.SDK_INT >= 21) {
            if (FlashService_v21.serviceRunning)
                stopService( new Intent(this, FlashService_v21.class));
        }
    }

    private void stopNotification() {
        Log.d(logTag, "stopNotification()");

        // Relies on notificationManager having been set by startNotification in this instance.
        notificationManager.cancel(0);
        notificationShown = false;
    }

    @Override
    public IBinder onBind(Intent p_intent) {
        Log.d(logTag, "onBind(Intent intent)");

        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate()");

        serviceRunning = true;
        // notificationShown is static, so a notification left by an earlier instance is not posted
        // a second time.
        if (!notificationShown)
            startNotification(getString(R.string.action_torch));

        startFlashService();

        // The torch is switched on only after the flash service has been asked to start, and the
        // torchOn check skips the switch when the torch is already marked on.
        if (!torchOn)
            setTorchMode(true);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");

        super.onDestroy();

        if (torchOn)
            setTorchMode(false);
        // Stopped after the switch-off above, which starts the flash service again.
        stopFlashService();

        // The notification is removed only while the static flag says one is shown, and
        // serviceRunning is cleared last.
        if (notificationShown)
            stopNotification();
        serviceRunning = false;
    }
}

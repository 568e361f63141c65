/*
 * Flashes the torch in an SOS pattern while the service runs. onCreate posts an ongoing
 * notification, starts the flash service that matches the platform version, then drives tickSOS
 * from a Handler every 200 ms, and onDestroy stops the ticks and undoes each of those steps.
 * serviceRunning, torchOn and notificationShown are static, so they outlive any one instance, and
 * setTorchMode keeps torchOn in step with the last command sent. Below API 21 no flash service is
 * started and setTorchMode only updates the flag.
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
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SosService extends Service {

    static boolean notificationShown = false;
    private final String logTag = "TAG: " + getClass().getName();
    static boolean serviceRunning = false;
    static boolean torchOn = false;
    private Handler handler;
    private Runnable sosRunnable;
    private NotificationManager notificationManager;
    private final int startStep = 0;

    public SosService() {
    }

    private void setTorchMode(boolean p_on) {
        Log.d(logTag, "setTorchMode(" + p_on + ")");
        torchOn = p_on;

        if (Build.VERSION.SDK_INT >= 23)
            FlashService_v23.setTorchMode(p_on);
        else if (Build.VERSION.SDK_INT >= 21)
            FlashService_v21.setTorchMode(p_on);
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
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses a matching
        // pending intent with this one's data.
        PendingIntent l_pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder l_builder;
        // API 26 and up needs a channel before posting. The channel id "default" and notification
        // id 0 are the same as in TorchService, so either service's post replaces the other's.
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

        // notificationManager is set only in startNotification, so this expects that method to
        // have run in this instance.
        notificationManager.cancel(0);
        notificationShown = false;
    }

    /**
     * Each step lasts one 200 ms tick. The light stays on for one tick in steps 1, 3 and 5, for
     * four ticks in steps 7–10, 12–15 and 17–20, and for one tick in steps 22, 24 and 26. Flashes
     * are separated by one dark tick, and steps 27, 28 and 0 stay dark between cycles. The torchOn
     * checks skip calls that would repeat the current state.
     */
    private int tickSOS(int p_step) {
        Log.d(logTag, "tickSOS(" + p_step + ")");

        // Three short, three long and three short flashes; the cycle wraps after 29 steps
        if ((p_step == 1 || p_step == 3 || p_step == 5 || p_step == 7 ||
            p_step == 12 || p_step == 17 || p_step == 22 ||
            p_step == 24 || p_step == 26) && !torchOn)
            setTorchMode(true);
        if ((p_step == 2 || p_step == 4 || p_step == 6 || p_step == 11 ||
            p_step == 16 || p_step == 21 || p_step == 23 ||
            p_step == 25 || p_step == 27) && torchOn)
            setTorchMode(false);

        // Returns the next step, turning 28 into 0 so the pattern repeats; the runnable stores it
        // for the following tick.
        p_step++;
        if (p_step == 29) p_step = 0;
        return p_step;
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
        if (!notificationShown)
            startNotification(getString(R.string.action_sos));

        startFlashService();

        // Created in onCreate, so the handler uses the main thread's looper and every tick runs on
        // that thread.
        this.handler = new Handler();
        this.sosRunnable = new Runnable()
        {
            // The step is kept inside the runnable between ticks; starting at 0 means the first
            // flash comes one tick after start.
            int threadStep = startStep;
            public void run()
            {
                this.threadStep = tickSOS(this.threadStep);
                handler.postDelayed(sosRunnable, 200);
            }
        };

        // The first tick runs right away inside onCreate, and each run schedules the next one 200
        // ms later on the same runnable.
        this.sosRunnable.run();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");

        super.onDestroy();
        // Removing the pending tick before the switch-off below keeps a late tick from turning the
        // torch back on.
        if ((this.handler != null) && (this.sosRunnable != null))
            this.handler.removeCallbacks(this.sosRunnable);

        if (torchOn)
            setTorchMode(false);

        if (notificationShown)
            stopNotification();

        stopFlashService();
        serviceRunning = false;
    }
}

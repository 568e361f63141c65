/*
 * Turns the first listed camera's torch on or off with CameraManager.setTorchMode. setTorchMode
 * records the wanted state and applies it at once when a service instance exists; otherwise
 * onCreate applies it, so a request made right after startService still takes effect. onDestroy
 * leaves the torch as it is, so turning it off takes setTorchMode(false).
 */
package com.zalrodor.flashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Drives the flash through CameraManager.setTorchMode (API 23+).
 */
public class FlashService_v23 extends Service {

    private static final String logTag = "TAG: " + FlashService_v23.class.getName();
    static boolean serviceRunning = false;
    /**
     * The wanted state survives until the service comes up: callers set it right after
     * startService, before the system has created the service.
     */
    private static boolean torchWanted = false;
    private static FlashService_v23 instance;

    static void setTorchMode(boolean p_on) {
        Log.d(logTag, "setTorchMode(" + p_on + ")");
        torchWanted = p_on;
        if (instance != null)
            instance.applyTorchMode();
    }

    /**
     * Reads torchWanted at call time and looks up the camera manager on every call; the first
     * listed id is used, so at least one camera must exist.
     */
    private void applyTorchMode() {
        CameraManager l_manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try {
            l_manager.setTorchMode(l_manager.getCameraIdList()[0], torchWanted);
        } catch (CameraAccessException e) {
            Log.e(logTag, "setTorchMode failed", e);
        }
    }

    @Override
    public IBinder onBind(Intent p_intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate()");

        serviceRunning = true;
        instance = this;
        applyTorchMode();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");

        super.onDestroy();
        instance = null;
        serviceRunning = false;
    }
}

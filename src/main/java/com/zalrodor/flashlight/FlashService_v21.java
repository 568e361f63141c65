/*
 * Turns the flash on or off through a camera2 capture session. Creating the service opens the
 * first listed camera. Once the camera opens, a Surface backed by an off-screen SurfaceTexture
 * becomes the session's only output. Once the session is configured, it is stored and the wanted
 * state goes out as a repeating request. The static setTorchMode may run before the service
 * exists; it then only records torchWanted, and onConfigured applies it later.
 */
package com.zalrodor.flashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;

/**
 * Drives the flash on API 21-22, where CameraManager has no setTorchMode: the camera is opened
 * with a capture session, and a repeating request asks for the flash in torch mode or off.
 */
public class FlashService_v21 extends Service {

    private static final String logTag = "TAG: " + FlashService_v21.class.getName();
    static boolean serviceRunning = false;
    /** Kept until the service comes up, as in FlashService_v23. */
    private static boolean torchWanted = false;
    /**
     * Set in onCreate and cleared in onDestroy, so the static setTorchMode reaches only a created
     * service; while it is null, a call only records torchWanted.
     */
    private static FlashService_v21 instance;
    /**
     * camera, session, surfaceTexture and surface stay null until the camera callbacks run, which
     * is why onDestroy checks each before closing or releasing it.
     */
    private CameraDevice camera;
    private CameraCaptureSession session;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    static void setTorchMode(boolean p_on) {
        Log.d(logTag, "setTorchMode(" + p_on + ")");
        torchWanted = p_on;
        if (instance != null)
            instance.applyTorchMode();
    }

    /** Waits for the session: onConfigured applies the wanted state. */
    private void applyTorchMode() {
        if (session == null)
            return;
        try {
            // Each call builds a fresh request, and setRepeatingRequest replaces the previous
            // repeating one, so the latest torchWanted wins: true then false leaves FLASH_MODE_OFF
            // running.
            CaptureRequest.Builder l_builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The target must be the surface the session was created with, since it is the
            // session's only output.
            l_builder.addTarget(surface);
            l_builder.set(CaptureRequest.FLASH_MODE, torchWanted ? CaptureRequest.FLASH_MODE_TORCH
                                                                 : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(l_builder.build(), null, null);
        } catch (CameraAccessException e) {
            // A failure is only logged; nothing retries it.
            Log.e(logTag, "setRepeatingRequest failed", e);
        }
    }

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession p_session) {
            // Stored before applyTorchMode, which returns early while session is null.
            session = p_session;
            applyTorchMode();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession p_session) {
            // session stays null, so later setTorchMode calls only record the wanted state.
            Log.e(logTag, "onConfigureFailed()");
        }
    };

    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice p_camera) {
            camera = p_camera;
            // The texture gives the session an output without any view on screen.
            surfaceTexture = new SurfaceTexture(0);
            surface = new Surface(surfaceTexture);
            try {
                // new Handler() uses the looper of the thread running this callback, so the
                // session callbacks arrive on the same thread as the camera callbacks.
                camera.createCaptureSession(Collections.singletonList(surface), sessionCallback, new Handler());
            } catch (CameraAccessException e) {
                Log.e(logTag, "createCaptureSession failed", e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice p_camera) {
            p_camera.close();
        }

        @Override
        public void onError(CameraDevice p_camera, int p_error) {
            Log.e(logTag, "onError(" + p_error + ")");
            p_camera.close();
        }
    };

    @Override
    public IBinder onBind(Intent p_intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate()");

        serviceRunning = true;
        instance = this;
        CameraManager l_manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try {
            // A null handler delivers cameraCallback on this thread's looper; the first listed id
            // is used, so at least one camera must exist.
            l_manager.openCamera(l_manager.getCameraIdList()[0], cameraCallback, null);
        } catch (CameraAccessException e) {
            Log.e(logTag, "openCamera failed", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");

        super.onDestroy();
        // Cleared first, so a setTorchMode call during teardown no longer reaches this instance.
        instance = null;
        if (session != null)
            session.close();
        if (camera != null)
            camera.close();
        // surface and surfaceTexture are created together in onOpened, so one check covers both.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }
        serviceRunning = false;
    }
}

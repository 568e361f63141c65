/*
 * Robolectric tests that launch the main screen and click its toggles, then create the services by
 * hand in the system's place. They then check the fake camera's torch and the posted notification.
 * Two custom shadows record what plain Robolectric does not expose: the last start or stop
 * request, and the last repeating capture request.
 */
package com.zalrodor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowContextImpl;

import preferences.PreferenceHelper;

/** The main screen as the launcher starts it, through the torch and SOS services to the flash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowCameraManager camera;
    private MainActivity main;

    @Before
    public void setUp() {
        camera = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // Registers camera "0" in Robolectric's camera manager, so getCameraIdList()[0] in the
        // flash services finds it.
        camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    static MainActivity launch(Application app) {
        // Checks that the manifest's launcher entry is MainActivity, then builds the screen from
        // that intent; setup takes it through create, start and resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Theme.getTheme() names the applied styles, the last applied first. */
    static String appliedStyle(android.app.Activity activity) {
        return activity.getTheme().getTheme()[0];
    }

    /** Does the system's part: creates the service that the app asked to start next. */
    private <T extends Service> ServiceController<T> startedService(Class<T> service) {
        // getNextStartedService takes the oldest pending start request; only onCreate runs on the
        // built service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create();
    }

    private void clickAndExpectStopped(int toggle, Class<?> service) {
        main.findViewById(toggle).performClick();
        // A stop request is only recorded, so callers still destroy the service controller
        // themselves.
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private Notification posted() {
        // Notification id 0 is the one both services share; getNotification gives null when
        // nothing is posted under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void assertPosted(String text) {
        Notification notification = posted();
        assertEquals("default", notification.getChannelId());
        assertEquals("Flashlight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void launcherOpensMainScreenInStoredTheme() {
        assertEquals(app.getResources().getResourceName(R.style.AppTheme0), appliedStyle(launch(app)));
        // commit writes synchronously, so the second launch, a new activity, reads dark_theme when
        // its theme is applied: the default gave AppTheme0, and dark_theme gives AppTheme1.
        PreferenceHelper.getDefaultSharedPreferences(app).edit().putString("color_theme", "dark_theme").commit();
        assertEquals(app.getResources().getResourceName(R.style.AppTheme1), appliedStyle(launch(app)));
    }

    /** Robolectric's context, keeping the last service request, which the system acts on last. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class LastRequest extends ShadowContextImpl {
        /**
         * Static so the test can read it; each call overwrites it as "start" or "stop" followed by
         * the class name.
         */
        static String last;

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            last = "start " + service.getComponent().getClassName();
            // Calling super keeps Robolectric's started and stopped queues filled for the test's
            // lookups.
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            last = "stop " + service.getComponent().getClassName();
            return super.stopService(service);
        }
    }

    @Test
    @Config(shadows = LastRequest.class)
    public void torchToggleSwitchesFlashAndNotification() {
        main = launch(app);
        main.findViewById(R.id.torch).performClick();
        ServiceController<TorchService> torch = startedService(TorchService.class);
        // TorchService asked for the flash before the flash service was created.
        ServiceController<FlashService_v23> flash = startedService(FlashService_v23.class);
        // The torch is on as soon as the flash service is created, since its onCreate applies the
        // state asked for earlier.
        assertTrue(camera.getTorchMode("0"));
        assertPosted("Torch");

        clickAndExpectStopped(R.id.torch, TorchService.class);
        torch.destroy();
        // The torch is off once TorchService is destroyed, while the flash service still exists.
        // The flash service's stop is the last request, so no later start brings it back.
        assertFalse(camera.getTorchMode("0"));
        assertEquals("stop " + FlashService_v23.class.getName(), LastRequest.last);
        assertNull(posted());
        flash.destroy();
    }

    @Test
    public void sosToggleStopsTorchAndBlinksPattern() {
        main = launch(app);
        main.findViewById(R.id.torch).performClick();
        ServiceController<TorchService> torch = startedService(TorchService.class);
        // Drops whatever the created TorchService asked to start, so the next startedService call
        // finds SosService.
        shadowOf(app).clearStartedServices();

        clickAndExpectStopped(R.id.sos, TorchService.class);
        torch.destroy();
        ServiceController<SosService> sos = startedService(SosService.class);
        // Built without an intent instead of taken from the started queue; its onCreate still
        // applies the state recorded through setTorchMode.
        ServiceController<FlashService_v23> flash = Robolectric.buildService(FlashService_v23.class).create();
        assertPosted("SOS");

        // Short flashes on at 200 ms and off at 400 ms; the first long one lasts 1400 to 2200 ms.
        long[] waits = {200, 200, 1000, 600, 200, 200};
        boolean[] on = {true, false, true, true, false, true};
        // The waits add up to 200, 400, 1400, 2000, 2200 and 2400 ms after this point, so the
        // checks see on, off, on, on, off and then on again.
        for (int i = 0; i < waits.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waits[i]));
            assertEquals("wait " + i, on[i], camera.getTorchMode("0"));
        }

        clickAndExpectStopped(R.id.sos, SosService.class);
        sos.destroy();
        // After six idle seconds the torch is still off, which shows that destroying SosService
        // ended the blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(camera.getTorchMode("0"));
        assertNull(posted());
        flash.destroy();
    }

    /** Robolectric's capture session, keeping the last repeating request for the test. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static so the test can read the request the service sent; each call overwrites it.
         */
        static CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
            repeating = request;
            // super is not called, so the request is only recorded and a fixed sequence id is
            // returned.
            return 1;
        }
    }

    /** The flash of API 21-22: a camera2 session whose repeating request sets the flash mode. */
    @Test
    @Config(shadows = RecordingSession.class)
    public void flashService21RepeatingRequestFollowsTorchMode() {
        // As in TorchService, the flash is asked for before the system creates the service.
        FlashService_v21.setTorchMode(true);
        ServiceController<FlashService_v21> flash = Robolectric.buildService(FlashService_v21.class).create();
        // Idling the main looper runs the queued camera and session callbacks, so onConfigured has
        // sent the first request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) RecordingSession.repeating.get(CaptureRequest.FLASH_MODE));

        // No idle is needed here: with the session stored, setTorchMode sends the new request at
        // once.
        FlashService_v21.setTorchMode(false);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) RecordingSession.repeating.get(CaptureRequest.FLASH_MODE));
        flash.destroy();
    }
}

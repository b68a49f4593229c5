/*
 * Drives the real MainActivity under Robolectric, on phones built by the Phone helpers, and checks
 * what it shows and keeps. One test covers the first start: the layout, the permission request and
 * the calibrate dialog. Two cover the notes shown for missing sensors. One covers settings that
 * outlive a pause and a new activity. Each test sets up its sensors, permissions and camera before
 * Phone.start, so the activity finds them when it is created.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Jobs 1 and 15: the layout, the permission request, the calibrate dialog and its "do not show". */
    @Test
    public void startShowsTheScreenAsksPermissionsAndCalibrates() {
        // Sensors only, with no permission granted and no camera, and in that state the
        // black-white and camera buttons are expected gone.
        Phone.allSensors();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = Phone.start(controller);

        assertTrue(activity.findViewById(R.id.scene) instanceof Scene);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crossHair).getVisibility());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backGroundButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blackWhiteButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cameraButton).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(314, request.requestCode);
        // Both permissions come in one request, camera first.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        AlertDialog calibrate = Phone.shown(R.string.calibrate_compass);
        assertNotNull(calibrate);
        // The negative button is the "do not show" choice: the dialog closes, and a separate new
        // start afterwards shows none, so the choice outlives the destroyed activity.
        Phone.click(calibrate, DialogInterface.BUTTON_NEGATIVE);
        assertNull(Phone.shown(R.string.calibrate_compass));
        controller.pause().stop().destroy();

        Phone.start();
        assertNull(Phone.shown(R.string.calibrate_compass));
    }

    /** Job 2: each missing sensor's note; closing it finishes the activity. */
    @Test
    public void missingGyroscopeShowsItsNoteAndClosingItFinishes() {
        Phone.sensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = Phone.start();
        // With only the gyroscope absent, its note alone is shown, and its neutral button finishes
        // the activity.
        assertNull(Phone.shown(R.string.no_magnetometer));
        assertNull(Phone.shown(R.string.no_accelerometer));
        AlertDialog note = Phone.shown(R.string.no_gyroscope);
        Phone.click(note, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingMagnetometerAndAccelerometerShowTheirNotes() {
        Phone.sensors(Sensor.TYPE_GYROSCOPE);
        MainActivity activity = Phone.start();
        assertNotNull(Phone.shown(R.string.no_magnetometer));
        // Cancelling the accelerometer note, as a back press would, also finishes the activity.
        Phone.shown(R.string.no_accelerometer).cancel();
        // Dialog.cancel posts its cancel message to the main looper, so the looper must run before
        // isFinishing can turn true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Job 13: the settings are saved on pause and applied again on resume and on a new start. */
    @Test
    public void settingsPersistAcrossPauseAndANewStart() {
        Phone.full();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = Phone.start(controller);
        // Each handler is called once with a null view, and settle then waits for anything they
        // queued on the GL thread.
        activity.onBackground(null);
        activity.onBlackWhite(null);
        activity.onCamera(null);
        Phone.settle(activity);
        // These are set straight on the fields, so the check after pause shows that the fields
        // themselves are saved.
        activity.trueNorth = activity.crossHair = activity.keepScreenOn = activity.brightScreen = false;
        Phone.click(Phone.shown(R.string.calibrate_compass), DialogInterface.BUTTON_NEGATIVE);

        controller.pause().resume();
        assertSaved(activity);
        controller.pause().stop().destroy();

        MainActivity next = Phone.start();
        assertSaved(next);
        // The renderer gets the restored state too: camera on and transparency selector 0,
        // matching the activity's selector.
        assertTrue(next.scene.renderer.cameraOn);
        assertEquals(0, next.scene.renderer.compassTransparent.selector);
        assertNull(Phone.shown(R.string.calibrate_compass));
    }

    /**
     * Checks the restored values on the fields and also where they take effect: crosshair hidden,
     * keep-screen-on flag cleared, brightness left to the system.
     */
    private static void assertSaved(MainActivity activity) {
        assertEquals(1, activity.scene.renderer.whichBackground);
        assertEquals(0, activity.selector);
        assertTrue(activity.cameraOn);
        assertTrue(!activity.trueNorth && !activity.keepScreenOn && !activity.brightScreen);
        assertEquals(View.GONE, activity.findViewById(R.id.crossHair).getVisibility());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The delta is 0 because the brightness must equal the constant exactly.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0);
    }
}

package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part, as a phone gives it: sensors, permissions, a back camera, a location, and the GL thread. */
class Phone {
    static final int WIDTH = 1080, HEIGHT = 1920;

    static void sensors(int... types) {
        for (int type : types) shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
    }

    static void allSensors() {
        sensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A phone with every sensor, both permissions and a back camera. */
    static void full() {
        allSensors();
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        backCamera();
    }

    /** Gives the phone's LocationManager a last known fix, from the provider of the location. */
    static void knownLocation(ActivityController<MainActivity> controller, Location location) {
        shadowOf(controller.get().getSystemService(LocationManager.class)).setLastKnownLocation(location.getProvider(), location);
    }

    /** Creates, starts and resumes MainActivity, then calls the renderer's surface callbacks once. */
    static MainActivity start(ActivityController<MainActivity> controller) {
        controller.setup();
        surface(controller.get());
        return controller.get();
    }

    static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    static void surface(MainActivity activity) {
        final SceneRenderer renderer = activity.scene.renderer;
        onGlThread(activity, () -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        });
    }

    /** Runs the task on the GL thread after what is queued there, then lets the UI thread catch up. */
    static void onGlThread(MainActivity activity, Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        activity.scene.queueEvent(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long time = 0;

    /** Sends the accelerometer and magnetometer readings far enough apart that the filters take them whole. */
    static void lie(MainActivity activity, float[] gravity, float[] field) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        for (int i = 0; i < 2; i++) {
            time += 100_000_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).setTimestamp(time).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field).setTimestamp(time).build());
        }
        Phone.settle(activity);
    }

    /** The rows of a column-major 3x3 matrix. */
    static float[] rows(float[] m) {
        return new float[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    static void assertRows(float[] expected, float[] columnMajor) {
        float[] actual = rows(columnMajor);
        for (int i = 0; i < 9; i++) assertEquals(Arrays.toString(actual), expected[i], actual[i], 1e-4);
    }

    /** The showing alert dialog whose title or message is the string, or null. */
    static AlertDialog shown(int string) {
        String text = RuntimeEnvironment.getApplication().getString(string);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            if (dialog.isShowing() && (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()))))
                return (AlertDialog) dialog;
        }
        return null;
    }

    /** Clicks the dialog's button, as the user would, and lets the dialog act on it. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog's view. */
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The button of the bar that shows the string. */
    static View button(MainActivity activity, int string) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(string), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static void settle(MainActivity activity) {
        onGlThread(activity, () -> { });
        onGlThread(activity, () -> { });
    }
}

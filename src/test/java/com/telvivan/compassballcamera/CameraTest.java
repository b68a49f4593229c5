/*
 * Drives the camera feature through the activity under Robolectric. Clicks on the camera button
 * toggle both the renderer's and the activity's camera flags, start and stop the preview of the
 * camera that CameraGL opened, and swap which side buttons show. Other cases set up the phone
 * without a back camera or without the camera permission, and expect the matching note with the
 * button hidden. The pinch helper feeds two-finger moves to the scene, and the zoom case reads
 * back the step that CameraGL.changeZoom wrote into the camera parameters.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Shown means VISIBLE and hidden means GONE, so a view left INVISIBLE fails either way.
     */
    private static void assertShown(MainActivity activity, int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }

    /** Job 7: the camera button turns the camera view on and off. */
    @Test
    public void cameraButtonTurnsTheCameraViewOnAndOff() {
        Phone.full();
        MainActivity activity = Phone.start();
        View cameraButton = activity.findViewById(R.id.cameraButton);
        assertEquals(View.VISIBLE, cameraButton.getVisibility());

        cameraButton.performClick();
        Phone.settle(activity);
        // The reference is taken while the camera is on, so the stopped preview after the second
        // click can still be read through its shadow.
        Camera camera = activity.scene.renderer.cameraGL.camera;
        assertTrue(activity.scene.renderer.cameraOn && activity.cameraOn);
        assertTrue(shadowOf(camera).isPreviewing());
        assertShown(activity, R.id.backGroundButton, false);
        assertShown(activity, R.id.blackWhiteButton, true);

        cameraButton.performClick();
        Phone.settle(activity);
        assertFalse(activity.scene.renderer.cameraOn || activity.cameraOn);
        assertFalse(shadowOf(camera).isPreviewing());
        assertShown(activity, R.id.backGroundButton, true);
        assertShown(activity, R.id.blackWhiteButton, false);
    }

    /** Job 7: without a back camera, or without the permission, the note shows and the camera button hides. */
    @Test
    public void noBackCameraOrNoPermissionGivesItsNote() {
        // The camera permission is granted here but no back camera is set up, the reverse of the
        // permission case below. In CameraGL the search loop then finds no back-facing camera and
        // camera stays null.
        Phone.allSensors();
        Phone.grant(Manifest.permission.CAMERA);
        MainActivity activity = Phone.start();
        assertNotNull(Phone.shown(R.string.no_camera));
        assertShown(activity, R.id.cameraButton, false);
        assertShown(activity, R.id.cameraSpace, false);
    }

    /** Job 7: the note still shows when the GL thread closes the camera before the UI thread gets to it. */
    @Test
    public void noCameraNoteSurvivesAPauseBeforeItShows() {
        Phone.allSensors();
        Phone.grant(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = Phone.start(controller);
        // Pausing and settling first lets the pause's own work finish. Resetting ShadowDialog
        // drops any note already shown, so only a note raised by the calls below can pass the
        // check.
        controller.pause();
        Phone.settle(activity);
        ShadowDialog.reset();
        SceneRenderer renderer = activity.scene.renderer;
        // Both calls run back to back on the GL thread, so the camera is set and closed again
        // before the UI thread can handle the note it posts.
        Phone.onGlThread(activity, () -> {
            renderer.setCamera();
            renderer.onPause();
        });
        assertNotNull(Phone.shown(R.string.no_camera));
    }

    @Test
    public void noCameraPermissionGivesItsNote() {
        Phone.allSensors();
        Phone.backCamera();
        MainActivity activity = Phone.start();
        assertNotNull(Phone.shown(R.string.no_camera_permission));
        assertShown(activity, R.id.cameraButton, false);
    }

    /**
     * Each pinch sends two ACTION_MOVE events with pointers 0 and 1 at x 100 and at 100 plus the
     * distance, first at the start distance and then at the end one. The ACTION_UP ends the
     * gesture, so the next pinch starts from scratch.
     */
    private static void pinch(MainActivity activity, float from, float to) {
        for (float distance : new float[]{from, to}) {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            properties[1].id = 1;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 100;
            coords[1].x = 100 + distance;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            assertTrue(activity.scene.dispatchTouchEvent(event));
        }
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
        activity.scene.dispatchTouchEvent(up);
        Phone.settle(activity);
    }

    /** Job 8: spreading zooms in, pinching zooms out, within the camera's range. */
    @Test
    public void pinchZoomsWithinTheCamerasRange() {
        Phone.full();
        MainActivity activity = Phone.start();
        activity.findViewById(R.id.cameraButton).performClick();
        Phone.settle(activity);
        Camera camera = activity.scene.renderer.cameraGL.camera;
        // The parameters are set so that changeZoom has four steps, with ratios 1, 1.5, 2 and 3,
        // to clamp to and pick from.
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        camera.setParameters(parameters);

        // The expected steps fit a change of ln(to/from) per pinch. ln 2.5 ≈ 0.92 lies between ln
        // 2 and ln 3, giving step 2, and pinching back gives 0. A further pinch in is clamped at
        // ln 1 = 0 and stays at 0. Spreading tenfold is clamped at ln 3 ≈ 1.10, step 3. Then ln
        // 0.6 ≈ -0.51 takes it to 0.59, between ln 1.5 and ln 2, which is step 1; that holds only
        // because the earlier spread was clamped.
        pinch(activity, 100, 250);
        assertEquals(2, camera.getParameters().getZoom());
        pinch(activity, 250, 100);
        assertEquals(0, camera.getParameters().getZoom());
        pinch(activity, 250, 100);
        assertEquals(0, camera.getParameters().getZoom());
        pinch(activity, 100, 1000);
        assertEquals(3, camera.getParameters().getZoom());
        pinch(activity, 1000, 600);
        assertEquals(1, camera.getParameters().getZoom());
    }
}

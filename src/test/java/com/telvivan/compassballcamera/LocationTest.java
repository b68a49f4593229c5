/*
 * Follows the location path from a stored or updated position to the compass. A known location
 * sets a declination that turns the compass to true north and fills the info dialog. Location
 * updates run until a more accurate position arrives. A switched-off location asks the system
 * settings through an activity result. The north and renew buttons need the location permission.
 * Locations are given through the Phone helpers before the activity starts, and the location
 * manager's shadow shows whether update listeners are registered.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.GeomagneticField;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final double LATITUDE = 47.6062, LONGITUDE = -122.3321;

    /**
     * Hands the activity a last known location with the given accuracy before starting it.
     */
    private static MainActivity startAt(double latitude, double longitude, float accuracy) {
        Phone.full();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Phone.knownLocation(controller, Phone.location(latitude, longitude, accuracy));
        return Phone.start(controller);
    }

    /**
     * Opens the info dialog from its button and returns it, found by its title.
     */
    private static AlertDialog info(MainActivity activity) {
        Phone.button(activity, R.string.info).performClick();
        return Phone.shown(R.string.info);
    }

    /** Job 10: a known location turns the compass to true north by that place's declination. */
    @Test
    public void knownLocationTurnsTheCompassToTrueNorth() {
        MainActivity activity = startAt(LATITUDE, LONGITUDE, 20);
        // The declination is computed the same way, at altitude 0 and for now. Requiring more than
        // 10 degrees makes the turn large enough to tell apart from magnetic north.
        float declination = new GeomagneticField((float) LATITUDE, (float) LONGITUDE, 0, System.currentTimeMillis()).getDeclination();
        assertTrue(declination > 10);
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{0, 22, -40});
        // With c and s the cosine and sine of the declination, the magnetic rows (0, -1, 0) and
        // (1, 0, 0) turn into (s, -c, 0) and (c, s, 0).
        float c = (float) Math.cos(Math.toRadians(declination)), s = (float) Math.sin(Math.toRadians(declination));
        // True south is magnetic south turned toward east by the declination.
        Phone.assertRows(new float[]{s, -c, 0, c, s, 0, 0, 0, 1}, activity.scene.renderer.compass.mM);

        AlertDialog info = info(activity);
        assertEquals("Geographic", Phone.text(info, R.id.northValue));
        // The declination shows with one decimal and a degree sign, and the coordinates with five
        // decimals.
        assertEquals(String.format("%.1f°", declination), Phone.text(info, R.id.declinationValue));
        assertEquals("47.60620°", Phone.text(info, R.id.latitudeValue));
        assertEquals("-122.33210°", Phone.text(info, R.id.longitudeValue));

        // Change north switches to magnetic, and the next pose gives the unturned matrix again.
        info.findViewById(R.id.changeNorthButton).performClick();
        assertEquals("Magnetic", Phone.text(info, R.id.northValue));
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{0, 22, -40});
        Phone.assertRows(new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1}, activity.scene.renderer.compass.mM);
    }

    /** Job 10: no location yet leaves north magnetic, with no declination shown. */
    @Test
    public void withoutALocationNorthStaysMagnetic() {
        Phone.full();
        MainActivity activity = Phone.start();
        // trueNorth is on after start, yet with no location cDeclination stays 1, and the dialog
        // shows Magnetic with an empty declination.
        assertTrue(activity.trueNorth);
        assertEquals(1, activity.cDeclination, 0);
        AlertDialog info = info(activity);
        assertEquals("Magnetic", Phone.text(info, R.id.northValue));
        assertEquals("", Phone.text(info, R.id.declinationValue));
    }

    /** Job 10: a more accurate fix from the updates replaces the stored one and the updates stop; renew starts them again. */
    @Test
    public void moreAccurateFixReplacesTheStoredOneAndStopsTheUpdates() {
        // A stored accuracy of 100 is poor enough that updates are requested at start.
        MainActivity activity = startAt(LATITUDE, LONGITUDE, 100);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The new reading's accuracy of 5 beats the stored 100. So it replaces the stored
        // location, the declination is recomputed for its place, and the updates are removed.
        shadowOf(locationManager).simulateLocation(Phone.location(48.1, 11.6, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, activity.currentLocation.getLatitude(), 1e-9);
        assertEquals(new GeomagneticField(48.1f, 11.6f, 0, System.currentTimeMillis()).getDeclination(), activity.declination, 1e-3);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Renew registers updates again. A reading with accuracy 50 is worse than the stored 5, so
        // the latitude stays 48.1, while the updates still stop after it.
        info(activity).findViewById(R.id.renewLocationButton).performClick();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).simulateLocation(Phone.location(40, 0, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, activity.currentLocation.getLatitude(), 1e-9);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Both providers are switched off before the start, so the settings check at start cannot
     * pass.
     */
    private static ActivityController<MainActivity> startWithLocationOff() {
        Phone.full();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        LocationManager locationManager = controller.get().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Phone.start(controller);
        return controller;
    }

    /** Job 10: with location off the settings check asks for resolution, and RESULT_OK lets the updates start. */
    @Test
    public void disabledLocationAsksForResolution() {
        ActivityController<MainActivity> controller = startWithLocationOff();
        MainActivity activity = controller.get();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // The resolution opens the location source settings for a result under
        // REQUEST_CHECK_SETTINGS, and no updates are registered meanwhile.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertEquals(activity.REQUEST_CHECK_SETTINGS, resolution.requestCode);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The pause comes first because an activity receives a result while paused, before
        // onResume. RESULT_OK sets locationUpdatesEnabled, and the resume then registers a GPS
        // listener.
        controller.pause();
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertTrue(activity.locationUpdatesEnabled);
        controller.resume();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Job 10: a declined settings prompt is not asked again when the activity resumes. */
    @Test
    public void declinedSettingsPromptIsNotAskedAgain() {
        ActivityController<MainActivity> controller = startWithLocationOff();
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        // A canceled result must keep the resume from starting the settings prompt a second time.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Job 9: change north and renew location need the location permission. */
    @Test
    public void changeNorthAndRenewNeedTheLocationPermission() {
        // Sensors are set up but the location permission is not granted. Change north then shows
        // its note and leaves trueNorth false, and renew shows its own note.
        Phone.allSensors();
        MainActivity activity = Phone.start();
        AlertDialog info = info(activity);
        info.findViewById(R.id.changeNorthButton).performClick();
        assertNotNull(Phone.shown(R.string.no_north_permission));
        assertFalse(activity.trueNorth);
        info.findViewById(R.id.renewLocationButton).performClick();
        assertNotNull(Phone.shown(R.string.no_location_permission));
    }
}

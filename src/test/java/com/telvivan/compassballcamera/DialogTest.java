/*
 * Exercises the activity's dialogs under Robolectric. The info dialog is filled from sensor
 * callbacks and toggled by the Menu key. The settings list has four items that each flip one
 * setting at once, and the menu list's items start intents, with and without a mail app or a store
 * app installed. A last case draws the cross-hair view into a bitmap and reads single pixels. Each
 * case starts the activity through the Phone helpers and clicks the same buttons a user would.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /** Job 9: the info dialog shows the readings, the Menu key opens and closes it, and it calibrates. */
    @Test
    public void infoDialogShowsTheReadingsAndTogglesWithTheMenuKey() {
        Phone.full();
        MainActivity activity = Phone.start();
        Phone.button(activity, R.string.info).performClick();
        AlertDialog info = Phone.shown(R.string.info);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The accuracy is reported before the reading so the dialog can show it. The field
        // strength is the length of (30, 0, -40): the square root of 900 + 1600, which is 50.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{30, 0, -40}).setTimestamp(1).build());
        assertEquals("High", Phone.text(info, R.id.accuracyValue));
        assertEquals("50.0 µT", Phone.text(info, R.id.magneticFieldValue));
        // No location is given, so north reads Magnetic.
        assertEquals("Magnetic", Phone.text(info, R.id.northValue));

        // The same key event is sent twice. The first hides the shown dialog, and idling the main
        // looper lets the dismissal finish before isShowing is read. The second opens a fresh
        // dialog, which is found again by its title.
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
        info = Phone.shown(R.string.info);
        assertNotNull(info);
        // A change of accuracy while the dialog is open updates its text in place.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals("Low", Phone.text(info, R.id.accuracyValue));

        // The low accuracy is expected to have brought up the calibration note. Clicking it away
        // first means the last check can only pass if the info dialog's calibrate button shows the
        // note again.
        Phone.click(Phone.shown(R.string.calibrate_compass), AlertDialog.BUTTON_POSITIVE);
        info.findViewById(R.id.calibrateButton).performClick();
        assertNotNull(Phone.shown(R.string.calibrate_compass));
    }

    /** Job 11: each of the settings dialog's items takes effect at once. */
    @Test
    public void settingsTakeEffectAtOnce() {
        Phone.full();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Phone.knownLocation(controller, Phone.location(47.6062, -122.3321, 20));
        MainActivity activity = Phone.start(controller);
        // With a known location in place, cDeclination is below 1 while north is true, and exactly
        // 1 after the first item switches to magnetic north.
        assertTrue(activity.cDeclination < 1);
        Phone.button(activity, R.string.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Every setting starts on, so the first click on an item turns it off and the second turns
        // it back on. Item 0 is north, 1 the cross hair, 2 the keep-screen-on window flag, and 3
        // full brightness versus the system's own.
        assertEquals(4, settings.getItems().length);

        settings.clickOnItem(0);
        assertFalse(activity.trueNorth);
        assertEquals(1, activity.cDeclination, 0);
        settings.clickOnItem(0);
        assertTrue(activity.trueNorth);
        assertTrue(activity.cDeclination < 1);
        settings.clickOnItem(1);
        assertEquals(View.GONE, activity.findViewById(R.id.crossHair).getVisibility());
        settings.clickOnItem(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crossHair).getVisibility());
        settings.clickOnItem(2);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings.clickOnItem(2);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        settings.clickOnItem(3);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
        settings.clickOnItem(3);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    /**
     * Opens the menu list, clicks one item and returns the intent the activity started, or null if
     * it started none.
     */
    private static Intent menuItem(MainActivity activity, int item) {
        Phone.button(activity, R.string.menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Job 12: each menu item starts its intent. */
    @Test
    public void menuItemsStartTheirIntents() {
        Phone.full();
        MainActivity activity = Phone.start();
        assertEquals("https://www.compassapps.example/privacypolicy", menuItem(activity, 0).getDataString());
        assertEquals("market://search?q=pub:CompassApps", menuItem(activity, 1).getDataString());
        // The share item starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, with
        // the store link as its text.
        Intent share = menuItem(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.telvivan.compassballcamera", share.getStringExtra(Intent.EXTRA_TEXT));

        // Feedback starts nothing until some activity accepts ACTION_SENDTO with a mailto address.
        // Once one is registered with that filter, the item sends ACTION_SENDTO with the address
        // in EXTRA_EMAIL.
        assertNull("no mail app, no intent", menuItem(activity, 3));
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        Intent feedback = menuItem(activity, 3);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("apps@compassapps.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("market://details?id=com.telvivan.compassballcamera", menuItem(activity, 4).getDataString());
    }

    /** Job 12: without a store app, more apps and rate open the store's web pages. */
    @Test
    public void menuFallsBackToTheWebWithoutAStore() throws Exception {
        Phone.full();
        MainActivity activity = Phone.start();
        // With checkActivities on, starting an intent that no activity resolves throws, as it does
        // on a phone. Only a browser for http and https is registered, so the market links of
        // items 1 and 4 fail and the activity is expected to retry with the store's web pages.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/search?q=pub:CompassApps", menuItem(activity, 1).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.telvivan.compassballcamera", menuItem(activity, 4).getDataString());
    }

    /** Job 16: the cross hair is a red cross centred on the view. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void crossHairDrawsARedCrossInTheMiddle() {
        Phone.full();
        MainActivity activity = Phone.start();
        CrossHairView crossHair = activity.findViewById(R.id.crossHair);
        Bitmap picture = Bitmap.createBitmap(crossHair.getWidth(), crossHair.getHeight(), Bitmap.Config.ARGB_8888);
        crossHair.draw(new Canvas(picture));
        // The arm length is the view's radius. The centre and points two pixels inside each arm
        // end must be red. A point off the arms on the diagonal, points four pixels past two arm
        // ends, and a corner must stay transparent.
        int x = crossHair.getWidth() / 2, y = crossHair.getHeight() / 2, arm = (int) crossHair.radius;
        for (int[] point : new int[][]{{x, y}, {x, y - arm + 2}, {x, y + arm - 2}, {x - arm + 2, y}, {x + arm - 2, y}})
            assertEquals(Color.RED, picture.getPixel(point[0], point[1]));
        for (int[] point : new int[][]{{x + arm / 2, y + arm / 2}, {x, y - arm - 4}, {x + arm + 4, y}, {2, 2}})
            assertEquals(Color.TRANSPARENT, picture.getPixel(point[0], point[1]));
    }
}

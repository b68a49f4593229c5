/*
 * Drives a compass view from the phone's sensors. Accelerometer and magnetometer readings are
 * remapped to the screen's rotation and low-pass filtered. Gyroscope readings rotate those
 * filtered vectors between samples, and each accelerometer or magnetometer event turns them into a
 * 3×3 orientation matrix that is passed to the Scene. A one-shot fused location fix sets the
 * magnetic declination used to turn that matrix toward geographic north. Lifecycle methods
 * register sensors and location on resume and release them on pause, and settings are loaded from
 * and saved to the activity's preferences, while dialogs and buttons change the same fields and
 * queue camera and transparency work onto the scene's GL thread.
 */
package com.telvivan.compassballcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Listens to all three sensors itself; the fields below are shared by the lifecycle methods, the
 * sensor callbacks and the dialogs.
 */
public class MainActivity extends Activity implements SensorEventListener {
    /**
     * View that receives the orientation matrix and holds the renderer whose camera, background
     * and transparency state the buttons change.
     */
    Scene scene;

    SensorManager sensorManager=null;
    Sensor magnetometer=null;
    Sensor accelerometer=null;
    Sensor gyroscope=null;

    /**
     * Screen rotation as a quarter-turn cosine and sine, each -1, 0 or 1, used to turn the
     * device's X and Y sensor axes into screen axes; (1, 0) means no rotation.
     */
    int cosRotation=1,sinRotation=0;

    /**
     * Last magnetometer accuracy shown in the info dialog; starts at low until the sensor reports.
     */
    int accuracyValue=SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    /**
     * Latest remapped raw readings; the magnetometer's are used for the field strength shown in
     * the info dialog.
     */
    float accelX=0.0f,accelY=0.0f,accelZ=1.0f;
    float magX=0.0f,magY=0.0f,magZ=1.0f;
    float gyroRotX=0.0f,gyroRotY=0.0f,gyroRotZ=0.0f;

    /**
     * Low-pass filtered gravity and field vectors in screen axes; the gyroscope rotates them
     * between samples and onSensorChanged builds the matrix from them.
     */
    float filteredAccelX=0.0f,filteredAccelY=0.0f,filteredAccelZ=1.0f;
    float filteredMagX=0.0f,filteredMagY=0.0f,filteredMagZ=1.0f;
    /**
     * Filter time constant in seconds: a sample arriving dt seconds after the previous one is
     * weighted by 1-exp(-dt/tau).
     */
    float tau=1.0f;

    float magneticFieldValue=0.0f;

    /**
     * Nanosecond timestamp of each sensor's previous event; 0 means none yet, which makes the
     * first dt zero.
     */
    long lastAccelTime=0;
    long lastMagTime=0;
    long lastGyroTime=0;

    /**
     * Declination in degrees, NaN until a location is known; its cosine and sine turn the heading,
     * and 1 and 0 leave it at magnetic north.
     */
    float declination=Float.NaN,cDeclination=1.0f,sDeclination=0.0f;
    FusedLocationProviderClient fusedLocationProviderClient=null;
    LocationRequest locationRequest=null;
    LocationCallback locationCallback=null;
    Location currentLocation=null;
    /**
     * locationUpdatesEnabled means the settings check passed, locationUpdatesOngoing prevents
     * requesting or removing updates twice, and calibrateAtStart decides whether the calibration
     * note opens in onCreate.
     */
    boolean locationUpdatesEnabled=false,locationUpdatesOngoing=false,calibrateAtStart=true;
    /**
     * Request code that ties the location settings resolution dialog to onActivityResult.
     */
    final int REQUEST_CHECK_SETTINGS=1234;
    // Set when the user declines the settings prompt, so that it is not shown again on resume.
    boolean locationSettingsDeclined=false;

    // Settings values
    boolean trueNorth=true,crossHair=true,keepScreenOn=true,brightScreen=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get scene
        scene=findViewById(R.id.scene);

        // Get sensors
        sensorManager=(SensorManager)this.getSystemService(Context.SENSOR_SERVICE);

        // A missing sensor opens a note whose dismissal finishes the activity.
        if(gyroscope==null) gyroscope=sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if(gyroscope==null) showMessage(R.string.no_gyroscope,true);

        if(magnetometer==null) magnetometer=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if(magnetometer==null) showMessage(R.string.no_magnetometer,true);

        if(accelerometer==null) accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(accelerometer==null) showMessage(R.string.no_accelerometer,true);

        // Get initial rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Display rotation 0 to 3 counts quarter turns, and rounding removes float noise. Rotation
        // 1 gives cos 0 and sin 1, which maps screen X to minus device Y and screen Y to device X.
        double angle=(rotation*Math.PI)/2.0;
        cosRotation=(int)Math.round(Math.cos(angle));
        sinRotation=(int)Math.round(Math.sin(angle));

        // Enable ads
        MobileAds.initialize(this,getResources().getString(R.string.ad_app_id));
        // The banner is loaded once here; onResume, onPause and onDestroy pass the lifecycle on to
        // it.
        adView=findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Location updates
        fusedLocationProviderClient=LocationServices.getFusedLocationProviderClient(this);

        // Both permissions are requested together if either is missing; the grants take effect
        // through the permission checks in onResume, which runs again once the request dialog
        // closes.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION},314);

        // Settings are loaded before the calibration note so that a stored "do not show" choice is
        // honoured.
        load();
        if(calibrateAtStart) showCalibrateDialog(true);
    }

    // Do on resume
    @Override
    protected void onResume() {
        super.onResume();

        // Call scene resume
        scene.onResume();

        // Check location permission
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            // The last known location, if any, gives a declination at once; a null result is
            // ignored and the request below looks for a fresh fix.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location!=null){
                        currentLocation=location;
                        setDeclination();
                    }
                }
            });
            // Checks the location settings and, if they allow it, starts updates that stop after
            // the first usable fix.
            createLocationRequest();
        }

        // Check camera permission
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.cameraButton).setVisibility(View.VISIBLE);
            findViewById(R.id.cameraSpace).setVisibility(View.VISIBLE);
            // Camera setup runs on the scene's GL thread; canSetCamera makes it happen only once
            // although onResume runs many times.
            scene.queueEvent(new Runnable() {
                public void run() {
                    if(scene.renderer.canSetCamera) {
                        scene.renderer.setCamera();
                        scene.renderer.canSetCamera=false;
                    }
                }});
        }

        // Register sensor listeners
        sensorManager.registerListener(this,gyroscope,SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,magnetometer,SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_GAME);

        // Loads again so the window flags and crosshair reflect the stored settings after every
        // resume.
        load();
        if(adView!=null) adView.resume();
    }

    // Do on pause
    @Override
    protected void onPause() {
        // Every setting is saved on each pause, so changes made in the dialogs are kept for the
        // next start.
        if(adView!=null) adView.pause();
        save();

        sensorManager.unregisterListener(this,gyroscope);
        sensorManager.unregisterListener(this,magnetometer);
        sensorManager.unregisterListener(this,accelerometer);
        // Stops location updates only if they are running; a pause while the settings check is
        // pending does nothing here.
        stopLocationUpdates();

        // The scene is paused before the base class, mirroring scene.onResume being called after
        // it in onResume.
        scene.onPause();
        super.onPause();
    }

    // Do on destroy
    @Override
    protected void onDestroy() {
        if(adView!=null) adView.destroy();
        super.onDestroy();
    }

    // Handle changed sensor data
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Some names are reused: s is a sine in the gyroscope branch and the length of E0 at the
        // end, while v and u hold vector lengths at the end.
        float rotX,rotY,rotZ,angle,s,c,vX,vY,vZ,v,uX,uY,uZ,u,dot,nX,nY,nZ,E0X,E0Y,E0Z,dt,xx,xy,xz,yx,yy,yz,zx,zy,zz;

        if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
            // dt is the time since this sensor's previous sample, in seconds; the first event has
            // dt 0, so c is 1 and the filter keeps its starting value.
            dt=(lastAccelTime==0?0.0f:(float)(event.timestamp-lastAccelTime)/1.0E9f);
            lastAccelTime=event.timestamp;

            // Exponential low-pass: with tau 1 s and samples 0.02 s apart, c is about 0.980, so
            // each new reading adds about 2% and older ones fade over roughly a second.
            c=(float)Math.exp(-dt/tau);
            // Device X and Y are turned by the screen rotation so the vector is in screen axes; Z
            // is unchanged.
            accelX=cosRotation*event.values[0]-sinRotation*event.values[1];
            accelY=sinRotation*event.values[0]+cosRotation*event.values[1];
            accelZ=event.values[2];
            filteredAccelX=c*filteredAccelX+(1.0f-c)*accelX;
            filteredAccelY=c*filteredAccelY+(1.0f-c)*accelY;
            filteredAccelZ=c*filteredAccelZ+(1.0f-c)*accelZ;
        }else if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
            dt=(lastMagTime==0?0.0f:(float)(event.timestamp-lastMagTime)/1.0E9f);
            lastMagTime=event.timestamp;

            c=(float)Math.exp(-dt/tau);
            magX=cosRotation*event.values[0]-sinRotation*event.values[1];
            magY=sinRotation*event.values[0]+cosRotation*event.values[1];
            magZ=event.values[2];
            filteredMagX=c*filteredMagX+(1.0f-c)*magX;
            filteredMagY=c*filteredMagY+(1.0f-c)*magY;
            filteredMagZ=c*filteredMagZ+(1.0f-c)*magZ;

            // Updates the field strength in the info dialog from the raw, unfiltered reading.
            setMagneticField();
        }else if(event.sensor.getType()==Sensor.TYPE_GYROSCOPE){
            dt=(lastGyroTime==0?0.0f:(float)(event.timestamp-lastGyroTime)/1.0E9f);
            lastGyroTime=event.timestamp;

            // Angular rate in rad/s times dt gives a rotation vector in screen axes whose length
            // is the angle turned since the last gyroscope sample.
            rotX=(cosRotation*event.values[0]-sinRotation*event.values[1])*dt;
            rotY=(sinRotation*event.values[0]+cosRotation*event.values[1])*dt;
            rotZ=event.values[2]*dt;
            angle=(float)Math.sqrt(rotX*rotX+rotY*rotY+rotZ*rotZ);
            s=(float)Math.sin(angle);
            c=(float)Math.cos(angle);

            // A zero angle, as on the first sample or with no motion, leaves the vectors unchanged
            // and avoids dividing by zero.
            if(angle>0.0f){
                // Rotate the filtered vectors about the gyroscope axis (Rodrigues' formula)
                uX=rotX/angle;uY=rotY/angle;uZ=rotZ/angle;
                // Each vector is split into its part along the axis u, which is kept, and the
                // rest, which is turned. The minus sign on the u×vector term rotates by the
                // negative angle, because a direction fixed in the world turns the opposite way in
                // the device's frame.
                dot=filteredAccelX*uX+filteredAccelY*uY+filteredAccelZ*uZ;
                vX=dot*uX+(filteredAccelX-dot*uX)*c-(filteredAccelZ*uY-filteredAccelY*uZ)*s;
                vY=dot*uY+(filteredAccelY-dot*uY)*c-(filteredAccelX*uZ-filteredAccelZ*uX)*s;
                vZ=dot*uZ+(filteredAccelZ-dot*uZ)*c-(filteredAccelY*uX-filteredAccelX*uY)*s;
                filteredAccelX=vX;filteredAccelY=vY;filteredAccelZ=vZ;
                dot=filteredMagX*uX+filteredMagY*uY+filteredMagZ*uZ;
                vX=dot*uX+(filteredMagX-dot*uX)*c-(filteredMagZ*uY-filteredMagY*uZ)*s;
                vY=dot*uY+(filteredMagY-dot*uY)*c-(filteredMagX*uZ-filteredMagZ*uX)*s;
                vZ=dot*uZ+(filteredMagZ-dot*uZ)*c-(uX*filteredMagY-uY*filteredMagX)*s;
                filteredMagX=vX;filteredMagY=vY;filteredMagZ=vZ;
            }
            // Gyroscope events only adjust the filtered vectors; the matrix is rebuilt on the next
            // accelerometer or magnetometer event.
            return;
        }

        // n is the cross product of field and gravity, so it is horizontal and perpendicular to
        // the field's horizontal part; the field's vertical part drops out.
        nX=filteredMagY*filteredAccelZ-filteredAccelY*filteredMagZ;
        nY=filteredMagZ*filteredAccelX-filteredAccelZ*filteredMagX;
        nZ=filteredMagX*filteredAccelY-filteredAccelX*filteredMagY;
        // E0 is n crossed with gravity: horizontal, perpendicular to n, and in the plane of
        // gravity and field. E0, n and gravity form a right-handed set of perpendicular axes.
        E0X=filteredAccelZ*nY-filteredAccelY*nZ;
        E0Y=filteredAccelX*nZ-filteredAccelZ*nX;
        E0Z=filteredAccelY*nX-filteredAccelX*nY;

        // Lengths used for normalizing: s for E0, v for gravity, u for n.
        s=(float)Math.sqrt(E0X*E0X+E0Y*E0Y+E0Z*E0Z);
        v=(float)Math.sqrt(filteredAccelX*filteredAccelX+filteredAccelY*filteredAccelY+filteredAccelZ*filteredAccelZ);
        u=(float)Math.sqrt(nX*nX+nY*nY+nZ*nZ);
        // The two horizontal rows are E0 and n turned about the vertical by the declination. With
        // 10°, cDeclination≈0.985 and sDeclination≈0.174, so row x is 0.985·E0+0.174·n; with 1 and
        // 0 they stay on the magnetic axes.
        xx=cDeclination*(E0X/s)+sDeclination*(nX/u);
        xy=cDeclination*(E0Y/s)+sDeclination*(nY/u);
        xz=cDeclination*(E0Z/s)+sDeclination*(nZ/u);
        yx=cDeclination*(nX/u)-sDeclination*(E0X/s);
        yy=cDeclination*(nY/u)-sDeclination*(E0Y/s);
        yz=cDeclination*(nZ/u)-sDeclination*(E0Z/s);
        zx=filteredAccelX/v;
        zy=filteredAccelY/v;
        zz=filteredAccelZ/v;

        // The rows are unit world axes expressed in screen coordinates, passed row by row.
        scene.setMatrix(
                xx,xy,xz,
                yx,yy,yz,
                zx,zy,zz);
    }

    // Handle changed sensor accuracy
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy is tracked, since that is the one the info dialog
        // shows.
        if(sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
            accuracyValue=accuracy;
            setAccuracy();
        }
    }

    // Set accuracy value
    private void setAccuracy(){
        // Does nothing unless the info dialog is open; accuracy values other than low, medium or
        // high leave the text unchanged.
        if(dialog!=null) {
            TextView textView = dialog.findViewById(R.id.accuracyValue);
            if (textView != null){
                if(accuracyValue==SensorManager.SENSOR_STATUS_ACCURACY_LOW) textView.setText(R.string.low);
                else if(accuracyValue==SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) textView.setText(R.string.medium);
                else if(accuracyValue==SensorManager.SENSOR_STATUS_ACCURACY_HIGH) textView.setText(R.string.high);
            }
        }
    }

    // Set magnetic field value
    private void setMagneticField(){
        // The view is looked up once per dialog and cached; the info dialog's dismiss and cancel
        // listeners clear the cache, so a new dialog is searched again.
        if(magneticFieldValueView==null&&dialog!=null) magneticFieldValueView=dialog.findViewById(R.id.magneticFieldValue);
        if(magneticFieldValueView!=null) {
            // Field strength is the length of the raw field vector in the sensor's microtesla; for
            // example (20, 0, -40) gives about 44.7.
            magneticFieldValue = (float) Math.sqrt(magX * magX + magY * magY + magZ * magZ);
            magneticFieldValueView.setText(getResources().getString(R.string.magnetic_field_value,magneticFieldValue));
        }
    }

    // Save state
    public void save() {
        // Stored in this activity's private preferences; commit writes synchronously before
        // onPause continues.
        SharedPreferences.Editor editor=getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("trueNorth",trueNorth);
        editor.putBoolean("crossHair",crossHair);
        editor.putBoolean("keepScreenOn",keepScreenOn);
        editor.putBoolean("brightScreen",brightScreen);
        // Background and camera state are read partly from the renderer, so scene must already be
        // set when save runs.
        editor.putInt("whichBackground",scene.renderer.whichBackground);
        editor.putBoolean("calibrateAtStart",calibrateAtStart);
        editor.putInt("selector",selector);
        editor.putBoolean("cameraOn",cameraOn);
        editor.putBoolean("showGLMessageDialog",showGLMessageDialog);
        editor.commit();
    }

    // Load state
    public void load() {
        // Each setting falls back to its current value, so the field initializers act as defaults
        // on first run.
        SharedPreferences pref=getPreferences(MODE_PRIVATE);
        trueNorth=pref.getBoolean("trueNorth",trueNorth);
        crossHair=pref.getBoolean("crossHair",crossHair);
        keepScreenOn=pref.getBoolean("keepScreenOn",keepScreenOn);
        brightScreen=pref.getBoolean("brightScreen",brightScreen);
        scene.renderer.whichBackground=pref.getInt("whichBackground", scene.renderer.whichBackground);
        calibrateAtStart=pref.getBoolean("calibrateAtStart",calibrateAtStart);
        selector=pref.getInt("selector",selector);
        cameraOn=pref.getBoolean("cameraOn",cameraOn);
        showGLMessageDialog=pref.getBoolean("showGLMessageDialog",showGLMessageDialog);

        // Loaded settings are applied to the views and window, not just read, which is why load
        // runs again on every resume.
        findViewById(R.id.crossHair).setVisibility(crossHair?View.VISIBLE:View.GONE);

        Window window=getWindow();
        if(keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams layout=window.getAttributes();
        // Full brightness overrides the system level; NONE hands control back to the system.
        layout.screenBrightness=(brightScreen?WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL:WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        window.setAttributes(layout);
    }

    // Enable location service
    private void createLocationRequest() {
        // Keeps the location with the smallest accuracy radius; a fix already held competes with
        // the new ones.
        locationCallback=new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for(Location location:locationResult.getLocations()){
                    if(currentLocation==null) currentLocation=location;
                    else if(location.getAccuracy()<currentLocation.getAccuracy()) currentLocation=location;
                }
                // One fix is enough: the declination is computed and updates stop, so no further
                // batches arrive until updates are started again.
                if(currentLocation!=null){
                    setDeclination();
                    stopLocationUpdates();
                }
            }};
        locationRequest=new LocationRequest();
        // Asks for a fix every 5 s at high accuracy, accepting them as often as every 3 s.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        // The settings check is asynchronous; listeners registered with this activity are removed
        // when it stops.
        Task<LocationSettingsResponse> task=LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Success marks updates as allowed and starts them; startLocationUpdates ignores
                // the call if they are already running.
                locationUpdatesEnabled=true;
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The failure is cast to ApiException without a check. The settings resolution
                // result comes back through onActivityResult with REQUEST_CHECK_SETTINGS. If
                // sending the intent fails, or the user declined it before, location updates
                // simply stay disabled.
                int statusCode=((ApiException)e).getStatusCode();
                // Resolution shows the system prompt to turn location on; other failure codes
                // leave updates off.
                if (statusCode==LocationSettingsStatusCodes.RESOLUTION_REQUIRED&&!locationSettingsDeclined) {
                    try {
                        ((ResolvableApiException)e).startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                    }catch(IntentSender.SendIntentException e2) {}
                }
            }
        });
    }

    // Start location updates
    private void startLocationUpdates() {
        // The ongoing flag is set first, so repeated calls from onResume or the renew button
        // request updates only once until they are stopped.
        if(locationUpdatesEnabled&&!locationUpdatesOngoing&&fusedLocationProviderClient!=null) {
            locationUpdatesOngoing=true;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
                fusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,null);
        }
    }

    // Stop location updates
    private void stopLocationUpdates() {
        // Clearing the ongoing flag after removal lets the next start request updates again.
        if (locationUpdatesEnabled&&locationUpdatesOngoing && fusedLocationProviderClient!=null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            locationUpdatesOngoing=false;
        }
    }

    // Set declination
    private void setDeclination(){
        // Declination in degrees, east positive, from the world magnetic model at the fix's
        // latitude and longitude, at sea level and the current time.
        GeomagneticField geomagneticField=new GeomagneticField((float)currentLocation.getLatitude(),(float)currentLocation.getLongitude(),0.0f,System.currentTimeMillis());
        declination=geomagneticField.getDeclination();
        // setNorth turns the new declination into the cosine and sine used by the matrix.
        setNorth();
    }

    // Set north
    private void setNorth() {
        TextView northView=null,declinationView=null,latitudeView=null,longitudeView=null;

        // Dialog views are updated only while the info dialog is open; the declination factors are
        // set either way.
        if(dialog!=null){
            northView=dialog.findViewById(R.id.northValue);
            declinationView=dialog.findViewById(R.id.declinationValue);
            latitudeView=dialog.findViewById(R.id.latitudeValue);
            longitudeView=dialog.findViewById(R.id.longitudeValue);
        }

        // True north needs a location; without one the heading stays magnetic even when the
        // setting is on. A declination of 10° east gives cos 0.985 and sin 0.174.
        if(trueNorth && currentLocation!=null) {
            cDeclination=(float)Math.cos(Math.toRadians(declination));
            sDeclination=(float)Math.sin(Math.toRadians(declination));
            if(northView!=null) {
                northView.setText(R.string.geographic);
                northView.requestLayout();
            }
        }else {
            cDeclination=1.0f;
            sDeclination=0.0f;
            if(northView!=null) {
                northView.setText(R.string.magnetic);
                northView.requestLayout();
            }
        }

        // NaN means no declination yet, so the existing text is left in place.
        if(declinationView!=null&&!Float.isNaN(declination)) declinationView.setText(getResources().getString(R.string.declinationValue,declination));
        if(latitudeView!=null&&currentLocation!=null) latitudeView.setText(getResources().getString(R.string.latitudeValue,currentLocation.getLatitude()));
        if(longitudeView!=null&&currentLocation!=null) longitudeView.setText(getResources().getString(R.string.longitudeValue,currentLocation.getLongitude()));
    }

    // On activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only marks updates as allowed. onResume runs after this and checks the settings again,
        // which starts the updates. A decline is remembered so that onResume does not ask again.
        if(requestCode==REQUEST_CHECK_SETTINGS&&resultCode==RESULT_OK) locationUpdatesEnabled=true;
        else if(requestCode==REQUEST_CHECK_SETTINGS) locationSettingsDeclined=true;
    }

    // Show or hide camera
    public void onCamera(View view) {
        // The toggle runs on the GL thread because the renderer's camera state and setCamera work
        // there; cameraOn mirrors the result for saving.
        scene.queueEvent(new Runnable() {
            public void run() {
                cameraOn=scene.renderer.cameraOn=!scene.renderer.cameraOn;
                setCamera();
            }});
    }

    // Change background
    public void onBackground(View view) {
        // Alternates the background index between 0 and 1; the value is saved in onPause.
        scene.renderer.whichBackground=(scene.renderer.whichBackground+1)%2;
    }

    // Change transparency
    public void onBlackWhite(View view) {
        scene.queueEvent(new Runnable() {
            public void run() {
                // Cycles 0 → 1 → 2 → 0 starting from the renderer's own value, keeps the activity
                // copy in step for saving, then asks for a redraw.
                selector=scene.renderer.compassTransparent.selector;
                selector=(selector+1)%3;
                scene.renderer.compassTransparent.selector=selector;
                scene.requestRender();
            }});
    }

    // Shows info dialog
    public void onInfo(View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this) ;
        builder.setTitle(R.string.info) ;
        View infoView=getLayoutInflater().inflate(R.layout.info,null);
        builder.setView(infoView);
        builder.setPositiveButton(R.string.close,null);
        // Kept in the shared dialog field so sensor and location callbacks can update its values
        // while it is open.
        dialog=builder.create();

        // Both cancel and dismiss clear the references, so no later update targets a closed
        // dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dialog=null;
                magneticFieldValueView=null;
            }});

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                dialog=null;
                magneticFieldValueView=null;
            }});

        dialog.show();

        // Values are filled in after show(), once the dialog's views exist.
        setNorth();
        setAccuracy();
        setMagneticField();

        Button changeNorthButton=dialog.findViewById(R.id.changeNorthButton);
        changeNorthButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without location permission the toggle falls back to magnetic north and a note
                // explains why; that note does not close the activity.
                trueNorth=!trueNorth;
                if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) setNorth();
                else {
                    trueNorth=false;
                    showMessage(R.string.no_north_permission,false);
                }
            }});

        Button renewLocationButton=dialog.findViewById(R.id.renewLocationButton);
        renewLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restarts the one-shot location updates; nothing happens if the settings check
                // has not passed or updates are still running.
                if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) startLocationUpdates();
                else showMessage(R.string.no_location_permission,false);
            }});

        Button calibrateButton=dialog.findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened without the "do not show" button, which only the start-up dialog has.
                showCalibrateDialog(false);
            }});
    }

    // Shows settings dialog
    public void onSettings(View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this) ;
        builder.setTitle(R.string.settings) ;
        // Checkbox order must match the settingsitems array: 0 true north, 1 crosshair, 2 keep
        // screen on, 3 bright screen.
        builder.setMultiChoiceItems(R.array.settingsitems,new boolean[]{
                trueNorth,
                crossHair,
                keepScreenOn,
                brightScreen
        },new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialogInterface, int which, boolean b) {
                // Each change applies at once, in the same way load applies it; saving waits until
                // onPause.
                Window window=getWindow();
                switch (which){
                    case 0:
                        trueNorth=b;
                        setNorth();
                        break;
                    case 1:
                        crossHair=b;
                        findViewById(R.id.crossHair).setVisibility(crossHair?View.VISIBLE:View.GONE);
                        break;
                    case 2:
                        keepScreenOn=b;
                        if(keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    case 3:
                        brightScreen=b;
                        WindowManager.LayoutParams layout=window.getAttributes();
                        layout.screenBrightness=(brightScreen?WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL:WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                        window.setAttributes(layout);
                        break;
                }
            }});
        builder.setPositiveButton(R.string.close,null);
        builder.show();
    }

    // Shows menu dialog
    public void onMenu(View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this) ;
        builder.setTitle(R.string.menu) ;
        // Item order: 0 privacy page, 1 the publisher's other apps, 2 share this app, 3 feedback
        // e-mail, 4 this app's store page.
        builder.setItems(R.array.menuitems, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i){
                    case 0:
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.compassapps.example/privacypolicy")));
                        break;
                    case 1:
                        try{
                            // Tries the store app's market link first and falls back to the web
                            // search page if it cannot be opened.
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:"+company)));

                        }catch(Exception e){
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:"+company)));

                        }
                        break;
                    case 2:
                        try {
                            Intent shareIntent=new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.share_title));
                            shareIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+getPackageName());
                            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_app_title)));
                        }catch(Exception e){}
                        break;
                    case 3:
                        try{
                            Intent emailIntent=new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.feedback_title));
                            // The intent is sent only if some app handles mailto; otherwise
                            // nothing happens.
                            if(emailIntent.resolveActivity(getPackageManager())!=null) startActivity(emailIntent);
                        }catch(Exception e){}
                        break;
                    case 4:
                        String packagename=getPackageName();
                        try{
                            // The market scheme throws ActivityNotFoundException when no store app
                            // is installed, and the web link is used instead.
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packagename)));
                        }catch(ActivityNotFoundException e){
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packagename)));
                        }
                        break;
                }
            }});
        builder.setNegativeButton(R.string.close,null);
        builder.show();
    }

    // Menu key toggles the info dialog
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the info dialog, or closes it if it is open; the event still goes on
        // to the base class.
        if(keyCode==KeyEvent.KEYCODE_MENU) {
            if (dialog==null) onInfo(null);
            else dialog.dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    // Show or hide camera image
    public void setCamera(){
        final View backgroundButton=findViewById(R.id.backGroundButton);
        final View backgroundSpace=findViewById(R.id.backGroundSpace);
        final View blackWhiteButton=findViewById(R.id.blackWhiteButton);
        final View blackWhiteSpace=findViewById(R.id.blackWhiteSpace);
        // When called from onCamera this runs on the GL thread, so view visibility is changed
        // through runOnUiThread.
        if(scene.renderer.cameraOn) {
            // Sets the camera up once if onResume has not already done so.
            if(scene.renderer.canSetCamera) {
                scene.renderer.setCamera();
                scene.renderer.canSetCamera=false;
            }
            scene.renderer.cameraGL.start();
            runOnUiThread(new Runnable() {
                public void run() {
                    // With the camera on, the background button gives way to the transparency
                    // button; turning it off reverses this.
                    backgroundButton.setVisibility(View.GONE);
                    backgroundSpace.setVisibility(View.GONE);
                    blackWhiteButton.setVisibility(View.VISIBLE);
                    blackWhiteSpace.setVisibility(View.VISIBLE);
                }});
        }else{
            scene.renderer.cameraGL.stop();
            runOnUiThread(new Runnable() {
                public void run() {
                    backgroundButton.setVisibility(View.VISIBLE);
                    backgroundSpace.setVisibility(View.VISIBLE);
                    blackWhiteButton.setVisibility(View.GONE);
                    blackWhiteSpace.setVisibility(View.GONE);
                }});
        }
    }

    // Calibrate
    private void showCalibrateDialog(boolean startDialog){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.calibrate_compass);
        builder.setView(getLayoutInflater().inflate(R.layout.calibrate,null));
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }});
        // Only the start-up dialog offers "do not show", which clears calibrateAtStart; onPause
        // then saves it.
        if(startDialog) {
            builder.setNegativeButton(R.string.do_not_show,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    calibrateAtStart=false;
                    dialogInterface.dismiss();
                }
            });
        }
        builder.show();
    }

    // Show message, optionally finishing the activity when it is closed
    public void showMessage(int resourceID,boolean finishOnDismiss){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.note);
        builder.setMessage(resourceID);
        builder.setNeutralButton(R.string.close,null);
        // Closing the note by its button, the back key or an outside touch ends the activity.
        if(finishOnDismiss){
            AlertDialog dialog=builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {finish();}});
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {finish();}});
            dialog.show();
        }else builder.show();
    }

    // Show missing GL extension note
    public void showGLMessage(){
        // Shown until the user picks "do not show"; that choice is saved with the other settings.
        if(showGLMessageDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.note);
            builder.setMessage(R.string.no_extension);
            builder.setNeutralButton(R.string.close, null);
            builder.setNegativeButton(R.string.do_not_show, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    showGLMessageDialog=false;
                }});
            builder.show();
        }
    }

    // Variables
    TextView magneticFieldValueView=null;
    AdView adView=null;
    /**
     * Holds only the info dialog and is null whenever that dialog is closed, which the update
     * methods and the menu key rely on.
     */
    AlertDialog dialog=null;
    /**
     * cameraOn mirrors the renderer's toggle for saving; showGLMessageDialog decides whether
     * showGLMessage shows anything.
     */
    boolean cameraOn=false,showGLMessageDialog=true;
    /**
     * Transparency mode 0 to 2, mirrored from the renderer; 2 on first run.
     */
    int selector=2;
    String webSite="http://www.compassapps.example",email="apps@compassapps.example",company="CompassApps";
}

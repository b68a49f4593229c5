// Replacement for Google Play services' LocationSettingsStatusCodes (play-services-location).
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}

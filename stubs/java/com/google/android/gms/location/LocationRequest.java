// Replacement for Google Play services' LocationRequest (play-services-location), written from
// MainActivity's calls. FusedLocationProviderClient asks every enabled provider, which is what
// high accuracy asks for, at the interval; the fastest interval and the priority change nothing.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}

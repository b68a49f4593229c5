// Replacement for Google Play services' SettingsClient (play-services-location), written from
// MainActivity's calls: the location settings suffice when a location provider is enabled;
// otherwise the failure opens the system's location settings for a result.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (String provider : locationManager.getProviders(true))
            // The passive provider only passes on other providers' fixes.
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) return Task.forResult(new LocationSettingsResponse());
        return Task.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}

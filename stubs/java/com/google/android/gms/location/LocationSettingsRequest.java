// Replacement for Google Play services' LocationSettingsRequest (play-services-location).
// SettingsClient checks the providers whatever the requests ask.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

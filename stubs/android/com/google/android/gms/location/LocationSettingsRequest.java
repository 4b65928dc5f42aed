// Stand-in for Google Play services: com.google.android.gms.location.LocationSettingsRequest.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {
        /**
         * Ignored, like setAlwaysShow; Play services keeps both in the request.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

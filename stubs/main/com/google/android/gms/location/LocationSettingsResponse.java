/* Stand-in for Play services' answer that the location settings are satisfied (com.google.android.gms.location). */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}

/* Stand-in for Play services' location entry point (com.google.android.gms.location). The fused location
 * service lives in the Play services app, which these machines lack; its clients here hand on to
 * Android's own LocationManager. */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}

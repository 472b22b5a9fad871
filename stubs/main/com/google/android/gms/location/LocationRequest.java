/* Stand-in for Play services' location request (com.google.android.gms.location). The stand-in client
 * asks the GPS provider for a fix every interval; the fastest interval and the priority only steer the
 * fused service's mixing of other sources, which the GPS provider alone has no use for. */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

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
}

/*
 * Feeds GPS fixes through Robolectric's shadow LocationManager to a GpsConnector and checks that
 * each fix's speed reaches the added listener and getSpeedData while started, and that a fix sent
 * after stop reaches nothing.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralrevio.connector.capabilities.SpeedProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsConnectorTest {

    /**
     * A GPS fix that varies only in latitude, speed in metres per second and time; longitude stays
     * fixed.
     */
    private static Location fix(double lat, float speed, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(8.0);
        l.setSpeed(speed);
        l.setTime(time);
        return l;
    }

    @Test
    public void gpsFixesReachTheSpeedListenerUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on the shadow before the connector starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        GpsConnector gps = new GpsConnector(context);
        List<Double> speeds = new ArrayList<>();
        gps.addListener(data -> speeds.add(data.getSpeed().asMetersPerSecond()));
        gps.start();

        shadowOf(lm).simulateLocation(fix(50.0, 2.5f, 1000));
        shadowOf(lm).simulateLocation(fix(50.001, 4.0f, 2000));
        // Runs the queued main-looper work so both fixes are handled before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(2, speeds.size());
        assertEquals(2.5, speeds.get(0), 1e-6);
        assertEquals(4.0, speeds.get(1), 1e-6);
        SpeedProvider.Data last = gps.getSpeedData();
        assertEquals(4.0, last.getSpeed().asMetersPerSecond(), 1e-6);

        gps.stop();
        shadowOf(lm).simulateLocation(fix(50.002, 6.0f, 3000));
        ShadowLooper.idleMainLooper();
        // Still two: the third fix, sent after stop, was not delivered.
        assertEquals(2, speeds.size());
    }
}

/*
 * Robolectric tests of GPS tracking, started and stopped by btnTrack on the launcher. start grants
 * fine location, turns the shadow GPS provider on or off and runs StartApp.start. walkTo sets the
 * track's last-entry times back and advances the looper before it feeds a fix, so each fix passes
 * the track's time gates. Global.actTrack, actLocation and actHF hold the live state shared by the
 * screen, the track and the heart-rate feed. Stopping the track saves a fitness entry, which
 * lastSavedFitness reloads. The tests cover distance and KML, heart rate from a simulated belt,
 * the sampling step, and a start with GPS off.
 */
package com.mivotix.ibody.app.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.mivotix.ibody.app.Fitness.OneFitness;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.MainActivity;
import com.mivotix.ibody.app.NotfallInfoViewActivity;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.helpers.DataBaseHelper;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A GPS track started and stopped from the start screen, saved as a fitness entry. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

    /**
     * Both fields are set by start, which every test calls first, and walkTo uses them.
     */
    private MainActivity main;
    private LocationManager lm;

    /** The launcher started on a phone whose GPS is on or off; it asks for fixes from its start. */
    private MainActivity start(boolean gpsOn) {
        // The permission is granted before the launcher exists, because it asks for fixes as soon
        // as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With gpsOn false the launcher opens the location settings instead of registering a
        // listener, as the last test checks.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return main = StartApp.start();
    }

    /**
     * 25 s of walking ending at this fix: more than the request's 10 s and Walken's KML and heart-rate intervals of
     * 20 s. OneTrack takes those from the wall clock, which the test can't advance, so its last entries are set back.
     */
    private void walkTo(double lat, double lon, double alt) {
        Global.actTrack.lastTimeKMLEntryAdded -= 25000;
        Global.actTrack.lastTimeHFEntryAdded -= 25000;
        // The looper clock moves 25 s, which adds to the track's time: three walks plus the 1 s
        // idle make 76 s, shown as 00:01:16.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis());
        // The fix is stamped with the wall clock and with the shadow elapsed-realtime clock that
        // the idle above has just advanced.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static OneFitness lastSavedFitness() {
        // The newest row with Z_ENT 3 in ZALL is taken as the entry the stopped track just saved.
        Cursor c = DataBaseHelper.db.rawQuery("SELECT MAX(Z_PK) FROM ZALL WHERE Z_ENT = ?", new String[] {"3"});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return Global.af.loadOneFitness(id);
    }

    @Test
    public void trackOfThreeFixesIsSavedAsFitnessEntryWithDistanceAndKml() {
        start(true);
        main.findViewById(R.id.btnTrack).performClick();
        // After the first tap the button offers to end the track.
        assertEquals(main.getString(R.string.TrackBeenden), ((Button) main.findViewById(R.id.btnTrack)).getText().toString());

        walkTo(52.5200, 13.4050, 40);
        walkTo(52.5210, 13.4050, 44);
        walkTo(52.5220, 13.4050, 42);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Two steps of 0.001° latitude, about 111 m each, make 0.222 km in 76 s.
        assertEquals(main.getString(R.string.TrackLaeuft, "00:01:16", String.format("%.3f", 0.222)), Global.tvStatusText.getText().toString());

        // the emergency screen shows the current position
        main.findViewById(R.id.btnNotfall).performClick();
        // The emergency button only starts an intent, so the test builds the info screen from that
        // intent itself.
        Intent notfall = shadowOf(main).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(NotfallInfoViewActivity.class, notfall).setup().get();
        assertEquals("52.522", ((TextView) info.findViewById(R.id.tvLat)).getText().toString());
        assertEquals("13.405", ((TextView) info.findViewById(R.id.tvLon)).getText().toString());

        main.findViewById(R.id.btnTrack).performClick();
        // The second tap ends the track: actTrack is cleared and the status goes back to ready.
        assertNull(Global.actTrack);
        assertEquals("Bereit", Global.tvStatusText.getText().toString());
        assertEquals(52.522, Global.actLocation.getLatitude(), 0); // the position stays current without a track
        // Exactly one location listener remains registered after the track ends.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        OneFitness saved = lastSavedFitness();
        assertEquals(0.2224, saved.getLength(), 0.001);
        assertEquals(76, saved.getTime(), 0);
        // The altitudes were 40, 44 and 42 m.
        assertEquals(4, saved.getHeightsInMeter(), 0);
        // The top speed is 1.5 m/s × 3.6 = 5.4 km/h, from the speed set on each fix.
        assertEquals(5.4, saved.getMaxSpeedinKM_H(), 0.01);
        assertEquals(Global.as.getSportsEntryAsObjectWithName("Walken").myid, saved.getSportID());
        // Each KML line is longitude, latitude, altitude and heart rate, and the heart rate is 0
        // when no belt sent one.
        assertEquals("13.4050000000000,52.5200000000000,40,0\n"
                + "13.4050000000000,52.5210000000000,44,0\n"
                + "13.4050000000000,52.5220000000000,42,0\n", saved.getKMLData());
        assertEquals("", saved.getHFData());
    }

    @Test
    public void heartRateOfTheFirstBeltFoundReachesTheTrackWhenTheSettingAsks() {
        start(true);
        // The setting is written, then restored, so Global.so has it before the track starts.
        Global.so.writeBoolean(DataBaseHelper.TBL_SETUP_BLUETOOTH_HR, true);
        Global.so.restorePreferences();
        SimSensor.radioOn();
        // Two simulated belts; the second advertises later but with the stronger signal, -40
        // against -50.
        SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 1", "C0:FF:EE:00:00:01").setHeartRate(128);
        SimSensor other = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 2", "C0:FF:EE:00:00:02").setHeartRate(90);

        main.findViewById(R.id.btnTrack).performClick();
        belt.advertise(-50);
        other.advertise(-40);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Only the belt that advertised first is connected; the other one never gets a GATT
        // connection.
        assertTrue(belt.sendMeasurement());
        assertNull(other.getGatt());
        ShadowLooper.idleMainLooper();
        // Idling the looper delivers the measurement to Global.actHF.
        assertEquals(128, Global.actHF);

        walkTo(52.5200, 13.4050, 40);
        // The value 131 is sent between the two fixes, so the second fix carries it.
        belt.setHeartRate(131).sendMeasurement();
        walkTo(52.5210, 13.4050, 44);
        main.findViewById(R.id.btnTrack).performClick();
        // Ending the track resets the heart rate to 0.
        assertEquals(0, Global.actHF);

        OneFitness saved = lastSavedFitness();
        assertTrue(saved.getKMLData(), saved.getKMLData().endsWith(",40,128\n13.4050000000000,52.5210000000000,44,131\n"));
        // The HF data is split on any line break; each sample line ends with "|" and the heart
        // rate.
        String[] hf = saved.getHFData().trim().split("\\R");
        assertEquals(2, hf.length);
        assertTrue(hf[0], hf[0].endsWith("|128"));
        assertTrue(hf[1], hf[1].endsWith("|131"));
        assertEquals(131, saved.getMaxHF(), 0);
        // The average is (128 + 131) / 2 = 129.5, and the maximum is 131.
        assertEquals(129.5, saved.getAVGHF(), 1e-9);
    }

    @Test
    public void heartRateSamplesStepByTheSamplingInterval() throws InterruptedException {
        start(true);
        main.findViewById(R.id.btnTrack).performClick();
        // 3 is set on the running track's sport. The sampler reads the wall clock, so the test
        // really sleeps 3.1 s between the two looper idles.
        Global.actTrack.sportsEntry.nHFFrequency = 3; // the shortest interval; the samples take the wall clock
        Global.actHF = 120;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(3100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.btnTrack).performClick();

        String[] hf = lastSavedFitness().getHFData().trim().split("\\R");
        assertEquals(2, hf.length);
        // The first field of each sample is its time, so the difference between the two samples
        // should match the 3.1 s sleep.
        double step = Double.parseDouble(hf[1].split("\\|")[0]) - Double.parseDouble(hf[0].split("\\|")[0]);
        assertEquals(3.1, step, 0.3);
    }

    @Test
    public void withGpsOffTheStartAsksForTheLocationSettingsAndATrackRecordsNoFix() {
        start(false);
        ShadowLooper.idleMainLooper();
        // With GPS off the launcher asks for the location source settings for a result and
        // registers no listener.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        main.findViewById(R.id.btnTrack).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        main.findViewById(R.id.btnTrack).performClick();
        OneFitness saved = lastSavedFitness();
        assertEquals(0, saved.getLength(), 0);
        // 5 s of looper time with no fix gives a time of 5, a length of 0 and empty KML.
        assertEquals(5, saved.getTime(), 0);
        assertEquals("", saved.getKMLData());
    }
}

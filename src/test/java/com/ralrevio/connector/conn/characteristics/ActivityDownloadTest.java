/*
 * Drives the activity download, control and calibration capabilities of a connection to a
 * SimActivityStore's sensor, found by discovery after two features are enabled. Each of the three
 * capability listeners is a ConnectorRig proxy that logs every call's name in heard, with its
 * first argument when that is a Boolean, and keeps every call's arguments by method name in calls.
 * Tests fill the store with finished or running activities, send requests, idle the simulated
 * clock and read results from the recorded arguments or the store's fields. Failures are checked
 * through onGetActivityFailed codes and the store's abort count.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.ActivityCalibration;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityDownloadResult;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySample;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.sim.SimActivityStore;
import com.ralrevio.connector.sim.SimSensor;
import com.ralrevio.connector.util.Features;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Activity download, control and calibration against a heart-rate strap stand-in with an activity store. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadTest {

    /**
     * Local-time start times; the expected sample times below are these plus multiples of each
     * activity's interval.
     */
    private static final long MAY_1 = new GregorianCalendar(2024, Calendar.MAY, 1, 7, 30).getTimeInMillis();
    private static final long MAY_2 = new GregorianCalendar(2024, Calendar.MAY, 2, 18, 0).getTimeInMillis();

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimActivityStore store = new SimActivityStore(new SimSensor(SimSensor.Kind.HEART_RATE, "Strap 5", "C0:FF:EE:00:00:21"));
    private final List<String> heard = new ArrayList<>();
    /**
     * For each method name, the argument arrays of its calls in order; last and samples index into
     * it.
     */
    private final Map<String, List<Object[]>> calls = new HashMap<>();
    private ActivityDownload download;

    @Before
    public void connect() {
        Features.enable("9a9ca343-ba1b-4aa7-a8e2-7033a177553b"); // activity download
        Features.enable("3432464c-7949-4ebb-8e58-286af7821659"); // activity calibration
        SensorConnection connection = rig.discover(store.sensor, SensorType.HEARTRATE);
        // The tests also cast this one object to ActivityControl and ActivityCalibration.
        download = (ActivityDownload) connection.getCurrentCapability(CapabilityType.ActivityDownload);
        download.addListener(listener(ActivityDownload.Listener.class));
        ((ActivityControl) download).addListener(listener(ActivityControl.Listener.class));
        ((ActivityCalibration) connection.getCurrentCapability(CapabilityType.ActivityCalibration)).addListener(listener(ActivityCalibration.Listener.class));
    }

    private <T> T listener(Class<T> type) {
        return ConnectorRig.listener(type, (name, args) -> {
            // For example "onGetActivityCalibration false"; a call with no leading Boolean logs
            // the bare name.
            heard.add(name + (args.length > 0 && args[0] instanceof Boolean ? " " + args[0] : ""));
            calls.computeIfAbsent(name, n -> new ArrayList<>()).add(args);
        });
    }

    private Object[] last(String call) {
        // If the method was never called there is no list, and this throws NullPointerException.
        List<Object[]> all = calls.get(call);
        return all.get(all.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private List<ActivitySummary> summaryList() {
        // Requests the list, gives it a simulated second and returns the first argument of the
        // latest onGetSummaryList.
        assertEquals(ActivityDownloadResult.SUCCESS, download.sendGetSummaryList());
        idle(1);
        return (List<ActivitySummary>) last("onGetSummaryList")[0];
    }

    /** The samples of the index-th activity downloaded, as "time bpm rpm [tap]". */
    private List<String> samples(int index) {
        List<String> out = new ArrayList<>();
        // Argument 1 of the index-th onGetActivity call is the downloaded Activity.
        for (ActivitySample s : ((ActivityDownload.Activity) calls.get("onGetActivity").get(index)[1]).getActivitySamples()) {
            out.add(s.getTimeMs() + " " + s.getHeartrateBpm() + " " + s.getCadenceRpm() + (s.hasDoubleTap() ? " tap" : ""));
        }
        return out;
    }

    @Test
    public void downloadsTheSummaryListAndSeveralActivitiesWithTheirSamples() {
        // The third argument is the sample interval in seconds: three 5 s samples make the run's
        // 15000 ms, and two 1 s samples make the ride's 2000 ms.
        store.add(ActivityType.RUNNING.getCode(), MAY_2, 5).sample(120, 80, false).sample(130, 82, true).sample(140, 84, false);
        store.add(ActivityType.CYCLING.getCode(), MAY_1, 1).sample(100, 90, false).sample(101, 91, false);

        List<ActivitySummary> summaries = summaryList();
        assertEquals(2, summaries.size());
        // The ride, added second but starting earlier, comes first.
        ActivitySummary ride = summaries.get(0), run = summaries.get(1);
        assertEquals(MAY_1, ride.getStartTime().asMillisecondsSinceRef());
        assertEquals(ActivityType.CYCLING, ride.getActivityType());
        assertEquals(2000, ride.getDuration().asMilliseconds());
        // (100 + 101) / 2 is 100.5, reported as 100.
        assertEquals(100, ride.getAvgHeartrate().asEventsPerMinute(), 0);
        assertFalse(ride.isMotionAnalysisEnabled());
        assertEquals(15000, run.getDuration().asMilliseconds());

        assertEquals(ActivityDownloadResult.SUCCESS, download.sendGetActivities(summaries));
        // It is running as soon as it is sent, and one simulated second finishes both downloads.
        assertTrue(download.isRunning());
        idle(1);
        assertFalse(download.isRunning());
        assertEquals(List.of(MAY_1 + " 100 90", (MAY_1 + 1000) + " 101 91"), samples(0));
        // Each sample's time is the start plus its index times the interval; only the run's second
        // sample has the tap.
        assertEquals(List.of(MAY_2 + " 120 80", (MAY_2 + 5000) + " 130 82 tap", (MAY_2 + 10000) + " 140 84"), samples(1));
    }

    @Test
    public void readsAndStopsTheCurrentActivityErasesAndSetsTypeAndCalibration() {
        // record makes this the store's running activity, held in store.current, not a finished
        // one.
        store.record(ActivityType.RUNNING.getCode(), MAY_2, 1).sample(150, 85, false).sample(152, 86, false);
        long reference = new GregorianCalendar(2000, Calendar.JANUARY, 2).getTimeInMillis();
        // The store's clock, in seconds from reference, is set on connecting to within a minute of
        // the simulated now.
        assertEquals(System.currentTimeMillis(), reference + 1000 * store.clockSec, 60000); // set on connecting

        assertTrue(download.sendGetCurrentSummary());
        idle(0.1);
        // Argument 1 carries the summary; argument 0 is the Boolean logged in heard.
        ActivitySummary current = (ActivitySummary) last("onGetCurrentSummary")[1];
        assertEquals(MAY_2, current.getStartTime().asMillisecondsSinceRef());
        assertEquals(2000, current.getDuration().asMilliseconds());
        assertTrue(download.sendStopCurrentActivity());
        idle(0.1);
        ActivitySummary stopped = (ActivitySummary) last("onStopCurrentActivity")[1];
        // (150 + 152) / 2 = 151.
        assertEquals(151, stopped.getAvgHeartrate().asEventsPerMinute(), 0);
        // Stopping moves the running activity into the finished list.
        assertNull(store.current);
        assertEquals(1, store.activities.size());
        assertTrue(download.sendEraseActivities());
        idle(0.1);
        assertTrue(store.activities.isEmpty());

        ActivityControl control = (ActivityControl) download;
        assertTrue(control.sendSetActivityType(ActivityType.CYCLING));
        idle(0.1);
        assertEquals(ActivityType.CYCLING.getCode(), store.activityType);
        // Changed on the store directly, so the get that follows has to read it back.
        store.activityType = ActivityType.SWIMMING.getCode();
        assertTrue(control.sendGetActivityType());
        idle(0.1);
        assertEquals(ActivityType.SWIMMING, control.getActivityType());

        ActivityCalibration calibration = (ActivityCalibration) download;
        // Sixteen bytes throw IllegalArgumentException at the call; three are accepted.
        assertThrows(IllegalArgumentException.class, () -> calibration.sendSetActivityCalibrationData(ActivityType.RUNNING, 1, new byte[16]));
        assertTrue(calibration.sendSetActivityCalibrationData(ActivityType.RUNNING, 1, new byte[] {7, 8, 9}));
        assertTrue(calibration.sendGetActivityCalibrationData(ActivityType.RUNNING, 1));
        idle(0.1);
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) last("onGetActivityCalibration")[3]);
        assertTrue(calibration.sendResetActivityCalibrationData(ActivityType.RUNNING));
        // Reset and get are sent without idling in between, and they are answered in that order,
        // the get with null data and false.
        assertTrue(calibration.sendGetActivityCalibrationData(ActivityType.RUNNING, 1));
        idle(0.1);
        assertNull(last("onGetActivityCalibration")[3]);
        assertEquals(List.of("onGetCurrentSummary true", "onStopCurrentActivity true", "onEraseActivities true", "onSetActivityType true",
                "onGetActivityType true", "onSetActivityCalibration true", "onGetActivityCalibration true", "onResetActivityCalibration true",
                "onGetActivityCalibration false"), heard);
    }

    @Test
    public void aLongActivityComesInPartsNumberedPast255WithRisingProgress() {
        // The interval is 2 s, so the 1500th sample sits at 1499 × 2000 = 2998000 ms. Its heart
        // rate is 100 + 1499 % 60 = 159, and only it has the tap.
        SimActivityStore.Activity hour = store.add(ActivityType.RUNNING.getCode(), MAY_1, 2);
        for (int i = 0; i < 1500; i++) { // 4.5 kB: 267 parts
            hour.sample(100 + i % 60, 80, i == 1499);
        }
        ActivitySummary summary = summaryList().get(0);
        assertEquals(ActivityDownloadResult.SUCCESS, download.sendGetActivity(summary));
        idle(2);
        // Two seconds in, the download is partway: progress is strictly between 30 and 70.
        assertTrue(download.getActivityProgress() > 30 && download.getActivityProgress() < 70);
        idle(3);
        List<String> samples = samples(0);
        assertEquals(1500, samples.size());
        assertEquals((MAY_1 + 2998000) + " 159 80 tap", samples.get(1499));
        int before = -1;
        // Argument 1 of every progress call never falls, and the last one is 100; once the
        // download is finished the getter returns -1.
        for (Object[] progress : calls.get("onGetActivityProgress")) {
            assertTrue((int) progress[1] >= before);
            before = (int) progress[1];
        }
        assertEquals(100, before);
        assertEquals(-1, download.getActivityProgress());
    }

    @Test
    public void aLostPartAnAbortOrSilenceEndsTheDownloadAndAbortsOnTheSensor() {
        SimActivityStore.Activity run = store.add(ActivityType.RUNNING.getCode(), MAY_1, 1);
        for (int i = 0; i < 20; i++) { // 66 bytes: 4 parts
            run.sample(100 + i, 80, false);
        }
        // A second, one-sample activity with motion analysis on, which ends in DECODING_ERROR
        // below.
        store.add(ActivityType.RUNNING.getCode(), MAY_2, 1).withMotionAnalysis().sample(100, 80, false);
        List<ActivitySummary> summaries = summaryList();
        ActivitySummary summary = summaries.get(0);

        // With losePart at 1, the download of the first activity fails as OUT_OF_SEQUENCE_ERROR.
        store.losePart = 1;
        download.sendGetActivity(summary);
        idle(1);
        download.sendGetActivity(summaries.get(1)); // a layout it doesn't read
        idle(1);
        assertEquals(List.of(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR, ActivityDownloadResult.DECODING_ERROR),
                calls.get("onGetActivityFailed").stream().map(call -> call[1]).collect(Collectors.toList()));
        // The two failed downloads together leave one abort counted by the store.
        assertEquals(1, store.aborts);

        download.sendGetActivity(summary);
        idle(0.02);
        // Twenty milliseconds in, the download is running, so a summary list request is refused.
        assertEquals(ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS, download.sendGetSummaryList());
        assertTrue(download.sendAbort());
        // sendAbort stops it at once; the USER_CANCELLED callback and the store's second abort
        // come after idling.
        assertFalse(download.isRunning());
        idle(1);
        assertEquals(ActivityDownloadResult.USER_CANCELLED, last("onGetActivityFailed")[1]);
        assertEquals(2, store.aborts);

        download.sendGetActivity(summary);
        idle(0.04);
        store.mute = true; // after the first two parts
        // Muted at 0.04 s, the download is still running 19.9 s later and fails with TIMEOUT
        // within one more second.
        idle(19.9);
        assertTrue(download.isRunning());
        idle(1);
        assertEquals(ActivityDownloadResult.TIMEOUT, last("onGetActivityFailed")[1]);
        // No download in this test ever completed, so onGetActivity was never called.
        assertNull(calls.get("onGetActivity"));
    }
}

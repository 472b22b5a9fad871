/*
 * Checks that a simulated heart rate belt's readings reach the Heartrate listener, its accumulated
 * beats and average, and the connection's data snapshot. It also checks that readings outside 1 to
 * 229 are dropped. Each test has to call connect() first, because it sets the connection, the
 * capability and the listener that fills heard.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.measure;
import static org.junit.Assert.assertEquals;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the connector reads System.currentTimeMillis (RSSI age, packet times): instrumented, it follows the simulated clock
@Config(instrumentedPackages = "com.ralrevio")
public class HeartrateTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 4", "C0:FF:EE:00:04:01").setHeartRate(60);
    /**
     * The bpm of each data event, or -1 for a reset.
     */
    private final List<Integer> heard = new ArrayList<>();
    private SensorConnection connection;
    private Heartrate heartrate;

    private void connect() {
        connection = rig.connect(belt, SensorType.HEARTRATE);
        measure(belt, 1); // the first valid reading brings the capability
        heartrate = (Heartrate) connection.getCurrentCapability(CapabilityType.Heartrate);
        heartrate.addListener(new Heartrate.Listener() {
            @Override
            public void onHeartrateData(Heartrate.Data data) {
                heard.add(data.getHeartrateBpm());
            }

            @Override
            public void onHeartrateDataReset() {
                heard.add(-1);
            }
        });
    }

    @Test
    public void heartRateReachesTheListenerTheAveragesAndTheData() {
        connect();
        belt.setHeartRate(90);
        measure(belt, 2);
        // Only the two readings at 90 are heard; the reading at 60 came before the listener was
        // added.
        assertEquals(List.of(90, 90), heard);
        Heartrate.Data data = heartrate.getHeartrateData();
        assertEquals(2.75, data.getAccumulatedBeats(), 1e-9); // 60 rising to 90 over a second, then 90
        // 2.75 beats in 2 s is 2.75 × 30 = 82.5 a minute.
        assertEquals(82.5, data.getAvgHeartrate().asEventsPerMinute(), 1e-9);
        assertEquals(2000, data.getAccumulationPeriod().asMilliseconds());
        HeartrateData snapshot = (HeartrateData) connection.getData();
        assertEquals(90, snapshot.getComputedHeartrate());
        assertEquals(2.75, snapshot.getAccumBeatCount(), 1e-6);

        heartrate.resetHeartrateData();
        measure(belt, 1);
        // After the reset, one second at 90 bpm gives 1.5 beats, and the listener hears -1 before
        // it.
        assertEquals(1.5, heartrate.getHeartrateData().getAccumulatedBeats(), 1e-9);
        assertEquals(List.of(90, 90, -1, 90), heard);
    }

    @Test
    public void onlyReadingsFromOneTo229Count() {
        connect();
        for (int bpm : new int[] {0, 230, 300, 229, 1}) {
            belt.setHeartRate(bpm);
            measure(belt, 1);
        }
        // 0, 230 and 300 are dropped, so only 229 and 1 arrive.
        assertEquals(List.of(229, 1), heard);
        // The data keeps the last valid reading.
        assertEquals(1, heartrate.getHeartrateData().getHeartrateBpm());
    }
}

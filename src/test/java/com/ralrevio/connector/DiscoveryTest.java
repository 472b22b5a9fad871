/*
 * Checks BTLE discovery through the rig's HardwareConnector: simulated sensors advertise, the
 * looper is idled, and the anonymous DiscoveryListener turns each found, RSSI-changed or lost
 * report into a line in heard. The tests compare heard with exact lists or search it. The first
 * test covers filtering by sensor type, the reporting of an already-connected sensor, a second
 * start and stopping. The second covers dropping a sensor that stops advertising.
 */
package com.ralrevio.connector;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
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
public class DiscoveryTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    /**
     * Lines in the order the listener hears them, for example "rssi Belt 2 -50".
     */
    private final List<String> heard = new ArrayList<>();
    private final DiscoveryListener listener = new DiscoveryListener() {
        @Override
        public void onDeviceDiscovered(ConnectionParams params) {
            heard.add("found " + params.getName() + " " + params.getSensorType());
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {
            heard.add("rssi " + params.getName() + " " + rssi);
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams params) {
            heard.add("lost " + params.getName());
        }
    };

    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 2", "C0:FF:EE:00:02:01");
    /**
     * A bike power sensor, so a heart-rate discovery passes over it.
     */
    private final SimSensor meter = new SimSensor(SimSensor.Kind.BIKE_POWER, "Meter 2", "C0:FF:EE:00:02:02");

    @Test
    public void discoversSensorsOfTheAskedTypeUntilStopped() {
        SimSensor connected = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 3", "C0:FF:EE:00:02:03");
        // It is connected before discovery starts and is still reported: the first line heard is
        // its find.
        rig.connect(connected, SensorType.HEARTRATE);

        DiscoveryResult result = rig.connector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, listener);
        assertEquals(DiscoveryResultCode.SUCCESS, result.getBtleDiscoveryResultCode());
        assertEquals(DiscoveryResultCode.NOT_REQUESTED, result.getAntDiscoveryResultCode());
        assertTrue(rig.connector.isDiscovering(NetworkType.BTLE));
        belt.advertise(-70);
        meter.advertise(-60);
        // Belt 2 is found at its first advertisement, and its second one only changes its RSSI, to
        // -50. The meter's advertisement is dropped as the wrong type.
        belt.advertise(-50);
        idle(0);
        assertEquals(List.of("found Belt 3 HEARTRATE", "found Belt 2 HEARTRATE", "rssi Belt 2 -50"), heard);
        // Two heart-rate params are kept: the connected Belt 3 and the advertised Belt 2.
        assertEquals(2, rig.connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.HEARTRATE).size());
        assertTrue(rig.connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.BIKE_POWER).isEmpty());
        // A second start while one runs is refused, even for another type.
        assertEquals(DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS,
                rig.connector.startDiscovery(SensorType.NONE, NetworkType.BTLE, listener).getBtleDiscoveryResultCode());

        rig.connector.stopDiscovery(NetworkType.BTLE);
        assertFalse(rig.connector.isDiscovering(NetworkType.BTLE));
        belt.advertise(-40);
        idle(1);
        // Nothing new after stopping: the list still holds the three lines above.
        assertEquals(3, heard.size());
    }

    @Test
    public void aSensorUnheardForTenSecondsIsLost() {
        // SensorType.NONE does not filter by type here, so the bike power meter is found as well.
        rig.connector.startDiscovery(SensorType.NONE, NetworkType.BTLE, listener);
        meter.advertise(-60);
        // The meter advertises only once, at the start, while the belt repeats every simulated
        // second for 12 seconds, so only the meter goes more than ten seconds unheard.
        for (int second = 0; second < 12; second++) {
            belt.advertise(-70);
            idle(1);
        }
        assertEquals("found Meter 2 BIKE_POWER", heard.get(0));
        assertTrue(heard.contains("lost Meter 2"));
        assertFalse(heard.contains("lost Belt 2"));
        // Copied into a list so its single entry can be read by index.
        List<ConnectionParams> left = new ArrayList<>(rig.connector.getDiscoveredConnectionParams(NetworkType.BTLE, SensorType.NONE));
        assertEquals(1, left.size());
        assertEquals("Belt 2", left.get(0).getName());
    }
}

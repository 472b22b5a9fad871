/*
 * Exercises the lifecycle of a simulated heart-rate strap's connection through the rig: request,
 * connect, snapshot reads, disconnect, recovery after the link drops, and the timeout of a connect
 * that is never answered. Every state check sits after an idle call of a chosen length, because
 * the connection moves between states only as the rig is idled. Events the rig records are checked
 * both as a full ordered list and one at a time.
 */
package com.ralrevio.connector.conn.connections;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    /**
     * JUnit builds a new test instance for each test method, so setInRange or setHeartRate calls
     * made in one test don't carry over to the next.
     */
    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Smart Ease HR Strap", "C0:FF:EE:00:03:01")
            .setHeartRate(64);

    /**
     * Asks for a heart-rate connection to the sensor's device, with the rig as listener.
     */
    private SensorConnection request(SimSensor sensor) {
        return rig.connector.requestSensorConnection(new BTLEConnectionParams(sensor.device, SensorType.HEARTRATE), rig);
    }

    @Test
    public void connectsAndDisconnectsASensor() {
        SensorConnection connection = request(belt);
        // A second request with the same params returns the existing connection instead of opening
        // another one.
        assertSame(connection, request(belt));
        assertEquals(SensorConnectionState.CONNECTING, connection.getConnectionState());
        idle(2);
        assertTrue(connection.isConnected());
        // The connection is listed only under its own sensor type, which is why the bike-power
        // list below is empty.
        assertEquals(List.of(connection), List.copyOf(rig.connector.getSensorConnections(SensorType.HEARTRATE)));
        assertSame(connection, rig.connector.getSensorConnection(connection.getConnectionParams()));
        assertTrue(rig.connector.getSensorConnections(SensorType.BIKE_POWER).isEmpty());

        rig.connector.requestSensorDisconnection(connection);
        idle(1);
        assertEquals(SensorConnectionState.DISCONNECTED, connection.getConnectionState());
        // Disconnecting also closes the Android GATT object, checked here through its Robolectric
        // shadow.
        assertTrue(shadowOf(belt.getGatt()).isClosed());
        assertTrue(rig.connector.getSensorConnections(SensorType.HEARTRATE).isEmpty());
        rig.events.removeIf(e -> e.contains(" has ")); // capabilities come in no fixed order
        // The expected order has each network's hardware state first, then each state change, with
        // the listener's connected or disconnected call coming after the matching state.
        assertEquals(List.of("BTLE HARDWARE_READY", "ANT HARDWARE_NOT_SUPPORTED", "Smart Ease HR Strap CONNECTING",
                "Smart Ease HR Strap CONNECTED", "connected Smart Ease HR Strap", "Smart Ease HR Strap DISCONNECTING",
                "Smart Ease HR Strap DISCONNECTED", "disconnected Smart Ease HR Strap"), rig.events);
    }

    @Test
    public void snapshotAndCapabilitiesOfAConnection() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        assertEquals("Smart Ease HR Strap", connection.getDeviceName());
        assertEquals("C0:FF:EE:00:03:01", connection.getDeviceAddress());
        assertEquals(Set.of(CapabilityType.Heartrate), Set.copyOf(connection.getExpectedCapabilities()));
        // Before any measurement there is no data and no heart-rate capability, so capabilities
        // appear only once data has come in.
        assertNull(connection.getData());
        assertNull(connection.getCurrentCapability(CapabilityType.Heartrate));

        ConnectorRig.measure(belt, 1);
        // hasData is true once per new sample; reading the sample with getData clears it, as the
        // next two assertions show.
        assertTrue(connection.hasData());
        assertEquals(64, ((HeartrateData) connection.getData()).getComputedHeartrate());
        assertFalse(connection.hasData());
        assertEquals(Set.of(CapabilityType.Heartrate, CapabilityType.Battery, CapabilityType.DeviceInfo),
                Set.copyOf(connection.getCurrentCapabilities()));
        assertTrue(connection.getCurrentCapability(CapabilityType.Heartrate) instanceof Heartrate);
        assertNull(connection.getCurrentCapability(CapabilityType.BikePower));
        idle(1);
        assertEquals(-60, connection.getRssi()); // read from the link once a second after connecting
    }

    @Test
    public void aLostLinkIsRecovered() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        // Taking the sensor out of range drops the link, but the connection goes back to
        // CONNECTING rather than DISCONNECTED and logs a lost-connection event.
        belt.setInRange(false);
        idle(0);
        assertEquals(SensorConnectionState.CONNECTING, connection.getConnectionState());
        assertTrue(rig.events.contains("Smart Ease HR Strap BTLE_CONNECTION_LOST"));

        belt.setInRange(true).setHeartRate(99);
        // Nine seconds are not enough even with the sensor back in range; three more complete the
        // reconnect.
        idle(9);
        assertFalse(connection.isConnected()); // recovering for ten polls
        idle(3);
        assertTrue(connection.isConnected());
        ConnectorRig.measure(belt, 1);
        // The new value of 99 shows that data is flowing over the recovered link rather than
        // coming from an old sample.
        assertEquals(99, ((HeartrateData) connection.getData()).getComputedHeartrate());
    }

    @Test
    public void anUnansweredConnectTimesOutAndHoldsOtherSensorsBackTillThen() {
        // The strap is out of range from the start, so its connect is never answered.
        belt.setInRange(false);
        SensorConnection silent = request(belt);
        idle(1.5);
        SimSensor pod = new SimSensor(SimSensor.Kind.FOOTPOD, "Pod 3", "C0:FF:EE:00:03:02");
        // Requested 1.5 s after the strap, the footpod has to wait behind the unanswered connect.
        SensorConnection waiting = rig.connector.requestSensorConnection(new BTLEConnectionParams(pod.device, SensorType.FOOTPOD), rig);
        // At 1.5 + 18 = 19.5 s the strap's connect has not timed out and the footpod is still
        // waiting; 2.5 s later, at 22 s, the timeout has fired and the footpod connects.
        idle(18);
        assertEquals(SensorConnectionState.CONNECTING, waiting.getConnectionState());
        assertFalse(rig.events.contains("Smart Ease HR Strap BTLE_CONNECT_GATT_TIMEOUT"));

        idle(2.5); // twenty polls without an answer
        assertTrue(rig.events.contains("Smart Ease HR Strap BTLE_CONNECT_GATT_TIMEOUT"));
        assertTrue(waiting.isConnected());

        // The timeout doesn't end the strap's connection: once the strap is back in range it
        // connects within 12 s.
        belt.setInRange(true);
        idle(12);
        assertTrue(silent.isConnected());
    }
}

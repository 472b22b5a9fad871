/*
 * Checks that connection params survive being saved and restored. Both serialize then fromString
 * and bundleState then fromBundle give back params equal to the original, and those params
 * reconnect the same simulated sensor. Strings with no device, an unreadable address or an unknown
 * network type give null.
 */
package com.ralrevio.connector.conn.connections.params;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionParamsTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    @Test
    public void savedParamsConnectTheSameSensorAgain() {
        SimSensor meter = new SimSensor(SimSensor.Kind.BIKE_POWER, "Meter 10", "C0:FF:EE:00:10:01");
        SensorConnection first = rig.connect(meter, SensorType.BIKE_POWER);
        String saved = first.getConnectionParams().serialize();
        rig.connector.requestSensorDisconnection(first);
        // The first connection is torn down before the restored params are used, so the later
        // request can't be answered with the old object.
        idle(1);

        ConnectionParams restored = ConnectionParams.fromString(saved);
        assertEquals(first.getConnectionParams(), restored);
        assertEquals("Meter 10", restored.getName());
        assertEquals(NetworkType.BTLE, restored.getNetworkType());
        assertEquals(SensorType.BIKE_POWER, restored.getSensorType());
        // The restored params carry the device itself, so the new connection reaches the same
        // address without any scan.
        SensorConnection again = rig.connector.requestSensorConnection(restored, rig);
        assertNotSame(first, again);
        idle(2);
        assertTrue(again.isConnected());
        assertEquals("C0:FF:EE:00:10:01", again.getDeviceAddress());

        assertEquals(restored, ConnectionParams.fromBundle(restored.bundleState()));
    }

    @Test
    public void unreadableParamsGiveNull() {
        // Without a device the params can't be built, so fromString returns null rather than
        // throwing.
        assertNull(ConnectionParams.fromString("{\"networkType\":\"BTLE\",\"sensorType\":\"HEARTRATE\"}"));
        assertNull(ConnectionParams.fromString(
                "{\"networkType\":\"BTLE\",\"sensorType\":\"HEARTRATE\",\"bluetoothDevice\":\"not an address\"}"));
        assertNull(ConnectionParams.fromString("{\"networkType\":\"RADIO\"}"));
    }
}

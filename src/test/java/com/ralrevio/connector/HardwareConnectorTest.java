/*
 * Exercises the HardwareConnector that the ConnectorRig builds: its start-up radio report and
 * shutdown, its reaction to the Bluetooth radio turning off and back on, and the hasData timer.
 * The radio helper plays the system's part by setting the shadow adapter and broadcasting the
 * state change. Assertions read the rig's event lines, the connection state and the shadow GATT.
 */
package com.ralrevio.connector;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwareConnectorTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 1", "C0:FF:EE:00:01:01").setHeartRate(70);

    /**
     * Enables the shadow adapter only for STATE_ON, broadcasts ACTION_STATE_CHANGED with the given
     * state, and idles so the connector's receiver handles it before the caller checks.
     */
    private static void radio(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    @Test
    public void constructsReportsItsRadiosAndShutsDownItsConnections() {
        HardwareConnector connector = rig.connector;
        // Lets the connector's start-up state callbacks run: BTLE ready, ANT not supported.
        idle(0);
        assertEquals(List.of("BTLE HARDWARE_READY", "ANT HARDWARE_NOT_SUPPORTED"), rig.events);
        assertTrue(connector.isInitialized());
        assertEquals("1.9.2", connector.getApiVersion());
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);

        // After a second of idling, shutdown has taken the connection down: it is DISCONNECTED,
        // its GATT is closed and the callback's disconnect line is logged. From then on discovery
        // throws IllegalStateException.
        connector.shutdown();
        idle(1);
        assertFalse(connector.isInitialized());
        assertEquals(SensorConnectionState.DISCONNECTED, connection.getConnectionState());
        assertTrue(shadowOf(belt.getGatt()).isClosed());
        assertTrue(rig.events.contains("disconnected Belt 1"));
        assertThrows(IllegalStateException.class, () -> connector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, null));
        connector.shutdown(); // only warns

        int heard = rig.events.size();
        radio(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(heard, rig.events.size()); // its radio receiver is gone
    }

    @Test
    public void radioTurningOffInterruptsAndTurningOnReconnects() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        rig.events.clear();

        radio(BluetoothAdapter.STATE_TURNING_OFF);
        radio(BluetoothAdapter.STATE_OFF);
        // Going off moves the connection back to CONNECTING and reports BTLE_INTERUPTED, and each
        // of the two broadcasts gives its own HARDWARE_NOT_ENABLED line.
        assertEquals(List.of("Belt 1 CONNECTING", "Belt 1 BTLE_INTERUPTED", "BTLE HARDWARE_NOT_ENABLED", "BTLE HARDWARE_NOT_ENABLED"),
                rig.events);
        assertEquals(HardwareConnectorState.HARDWARE_NOT_ENABLED, rig.connector.getHardwareConnectorState(NetworkType.BTLE));
        assertEquals(DiscoveryResultCode.HARDWARE_NOT_ENABLED,
                rig.connector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, null).getBtleDiscoveryResultCode());
        idle(10);
        assertEquals(SensorConnectionState.CONNECTING, connection.getConnectionState()); // waits for the radio

        radio(BluetoothAdapter.STATE_ON);
        // The fifth line, right after the four from going off.
        assertEquals("BTLE HARDWARE_READY", rig.events.get(4));
        // Two seconds are enough for the waiting connection to come back.
        idle(2);
        assertTrue(connection.isConnected());

        // No idle or broadcast follows, so both answers follow the feature as it stands when
        // asked; ANT reports not supported as well.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(HardwareConnectorState.HARDWARE_NOT_SUPPORTED, rig.connector.getHardwareConnectorState(NetworkType.BTLE));
        assertEquals(HardwareConnectorState.HARDWARE_NOT_SUPPORTED, rig.connector.getHardwareConnectorState(NetworkType.ANT));
    }

    @Test
    public void hasDataTicksAtTheSampleRateAndOnlyOnNewDataWhenChecked() {
        // 250 ms between ticks: 1000 / 250 gives 4 hasData calls per simulated second.
        rig.connector.setSampleRate(250);
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        rig.hasDataTicks = 0;
        idle(1);
        assertEquals(4, rig.hasDataTicks); // unchecked: every tick

        // From here hasData only fires while there is data not yet taken, and there is none in the
        // first second.
        rig.connector.setSampleTimerDataCheck(true);
        rig.hasDataTicks = 0;
        idle(1);
        assertEquals(0, rig.hasDataTicks);
        belt.sendMeasurement();
        idle(1);
        assertEquals(4, rig.hasDataTicks); // until the data is taken
        connection.getData();
        idle(1);
        // The counter was not reset after the last check, so 4 means no tick came once getData
        // took the data.
        assertEquals(4, rig.hasDataTicks);
    }
}

package com.ralrevio.connector;

import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the connector for the tests: the radio on, a HardwareConnector built before each test and shut down
 * after it (the connect lock and the discovery are static), and what its callback and the connections' listener
 * hear, as lines in {@link #events}.
 */
public class ConnectorRig extends ExternalResource implements HardwareConnector.Callback, SensorConnection.Listener {

    public final List<String> events = new ArrayList<>();
    public HardwareConnector connector;
    public int hasDataTicks;

    @Override
    protected void before() {
        SimSensor.radioOn();
        connector = new HardwareConnector(RuntimeEnvironment.getApplication(), this);
    }

    @Override
    protected void after() {
        if (connector.isInitialized()) {
            connector.stopDiscovery(NetworkType.BTLE);
            connector.shutdown();
        }
        idle(1);
    }

    /** Runs the main looper for that many simulated seconds. */
    public static void idle(double seconds) {
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    /** Asks for a connection to the sensor as that type and waits till it is connected. */
    public SensorConnection connect(SimSensor sensor, SensorType type) {
        SensorConnection connection = connector.requestSensorConnection(new BTLEConnectionParams(sensor.device, type), this);
        idle(2);
        assertTrue(connection.isConnected());
        return connection;
    }

    /** The sensor notifies its measurement that many times, a second apart. */
    public static void measure(SimSensor sensor, int times) {
        for (int i = 0; i < times; i++) {
            idle(1);
            assertTrue(sensor.sendMeasurement());
        }
        idle(0);
    }

    @Override
    public void disconnectedSensor(SensorConnection c) {
        events.add("disconnected " + c.getDeviceName());
    }

    @Override
    public void connectedSensor(SensorConnection c) {
        events.add("connected " + c.getDeviceName());
    }

    @Override
    public void connectorStateChanged(NetworkType networkType, HardwareConnectorState state) {
        events.add(networkType + " " + state);
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection c, String current, String required) {
        events.add("firmware " + current + " " + required);
    }

    @Override
    public void hasData() {
        hasDataTicks++;
    }

    @Override
    public void onSensorConnectionStateChanged(SensorConnection c, SensorConnectionState state) {
        events.add(c.getDeviceName() + " " + state);
    }

    @Override
    public void onSensorConnectionError(SensorConnection c, SensorConnectionError error) {
        events.add(c.getDeviceName() + " " + error);
    }

    @Override
    public void onNewCapabilityDetected(SensorConnection c, CapabilityType type) {
        events.add(c.getDeviceName() + " has " + type);
    }
}

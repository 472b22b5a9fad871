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
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * A caller of the connector for the tests: the radio on, a HardwareConnector built before each test and shut down
 * after it (the connect lock and the discovery are static), sensors connected by their params or through discovery,
 * the simulated clock run, what its callback and the connections' listener hear, as lines in {@link #events}, and
 * recording listeners of any other interface.
 */
public class ConnectorRig extends ExternalResource implements HardwareConnector.Callback, SensorConnection.Listener {

    public final List<String> events = new ArrayList<>();
    public HardwareConnector connector;
    public int hasDataTicks;

    @Override
    protected void before() throws Throwable {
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
        ShadowLooper.idleMainLooper(Math.round(seconds * 1000), TimeUnit.MILLISECONDS);
    }

    /** Asks for a connection to the sensor as that type and waits till it is connected. */
    public SensorConnection connect(SimSensor sensor, SensorType type) {
        return connect(new BTLEConnectionParams(sensor.device, type));
    }

    /** Finds the sensor by its advertisement as that type, as an app does, and connects it. */
    public SensorConnection discover(SimSensor sensor, SensorType type) {
        List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(type, NetworkType.BTLE, listener(DiscoveryListener.class, (name, args) -> {
            if (name.equals("onDeviceDiscovered")) {
                found.add((ConnectionParams) args[0]);
            }
        }));
        sensor.advertise(-50);
        idle(0);
        connector.stopDiscovery(NetworkType.BTLE);
        return connect(found.get(found.size() - 1)); // sensors found before, if any, come first
    }

    private SensorConnection connect(ConnectionParams params) {
        SensorConnection connection = connector.requestSensorConnection(params, this);
        idle(2); // it connects on its first 1 s poll, later while another connection is still being taken down
        for (int i = 0; i < 80 && !connection.isConnected(); i++) {
            idle(0.1);
        }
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

    /** A listener of that interface handing each call's method name and arguments (empty if none) on. */
    public static <L> L listener(Class<L> type, BiConsumer<String, Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return type.getSimpleName();
            default:
                calls.accept(method.getName(), args == null ? new Object[0] : args);
                return null;
            }
        }));
    }

    /** A listener of that interface adding each call to calls, as "method arg arg". */
    public static <L> L record(Class<L> type, List<String> calls) {
        return listener(type, (name, args) -> {
            StringBuilder call = new StringBuilder(name);
            for (Object arg : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
        });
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

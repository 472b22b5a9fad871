package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.sim.SimSensor;
import com.ralrevio.connector.util.Features;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Test helper: finds and connects a sensor stand-in through the public calls, and records listener calls. */
final class SensorLink {

    private SensorLink() {
    }

    /** Discovers the sensor as that type, connects it and returns the connection once connected. */
    static SensorConnection open(SimSensor sensor, SensorType type) {
        Features.enable("b0c50008-88b0-4fcf-9ca6-dac54f0813ee"); // no analytics
        SimSensor.radioOn();
        HardwareConnector connector = new HardwareConnector(RuntimeEnvironment.getApplication(), listener(HardwareConnector.Callback.class, (name, args) -> { }));
        List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(type, NetworkType.BTLE, listener(DiscoveryListener.class, (name, args) -> {
            if (name.equals("onDeviceDiscovered")) {
                found.add((ConnectionParams) args[0]);
            }
        }));
        sensor.advertise(-50);
        ShadowLooper.idleMainLooper();
        connector.stopDiscovery(NetworkType.BTLE);
        SensorConnection connection = connector.requestSensorConnection(found.get(0), listener(SensorConnection.Listener.class, (name, args) -> { }));
        idle(5000);
        assertEquals(SensorConnectionState.CONNECTED, connection.getConnectionState());
        return connection;
    }

    /** A listener of that type handing each call's method name and arguments (empty if none) on. */
    @SuppressWarnings("unchecked")
    static <T> T listener(Class<T> type, BiConsumer<String, Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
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
        });
    }

    /** A listener that adds "method arguments" for each call to the list. */
    static <T> T recorder(Class<T> type, List<String> calls) {
        return listener(type, (name, args) -> calls.add((name + " " + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "")).trim()));
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}

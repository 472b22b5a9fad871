package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.sim.SimSensor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Connects a sensor stand-in as an app does, and records what a listener hears. */
final class Connect {

    private Connect() {
    }

    /** The connection the connector makes to the sensor, once connected (it connects on its first 1 s poll). */
    static SensorConnection to(SimSensor sensor, SensorType type) {
        SimSensor.radioOn();
        HardwareConnector connector = new HardwareConnector(RuntimeEnvironment.getApplication(),
                record(HardwareConnector.Callback.class, new ArrayList<>()));
        SensorConnection connection = connector.requestSensorConnection(new BTLEConnectionParams(sensor.device, type),
                record(SensorConnection.Listener.class, new ArrayList<>()));
        idle(2000);
        assertEquals(SensorConnectionState.CONNECTED, connection.getConnectionState());
        return connection;
    }

    /** Lets the simulated clock run: requests go out, replies come back, listeners are called. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** A listener of that interface that adds each call to calls, as "method arg arg". */
    static <L> L record(Class<L> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return type.getSimpleName();
            default:
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg);
                }
                calls.add(call.toString());
                return null;
            }
        }));
    }
}

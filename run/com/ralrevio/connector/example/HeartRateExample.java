package com.ralrevio.connector.example;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The connector's example: a caller that builds a HardwareConnector, discovers a heart-rate sensor, connects it,
 * prints a few heart-rate readings and the battery level, and shuts down. Robolectric is the Android host here, so
 * it runs as a JUnit class (its name keeps it out of the tests):
 *
 * <pre>mvn -B -q test -Dtest=HeartRateExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * The belt is the Bluetooth LE sensor stand-in, SimSensor. The connector works on the Looper of the thread that
 * builds it; on a phone that is the main thread's own loop, here {@link #run(double)} turns it for simulated time.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateExample {

    private static void print(Object line) {
        System.out.println("[example] " + line);
    }

    /** Lets the main looper run for that many seconds of simulated time. */
    private static void run(double seconds) {
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    @Test
    public void readAHeartRateBelt() {
        // The device side: the phone's radio on and a belt in range that beats at 68.
        SimSensor.radioOn();
        SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "HR Belt 1", "C0:FF:EE:00:00:01").setHeartRate(68).setBattery(87);

        HardwareConnector connector = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Callback() {
            @Override
            public void connectorStateChanged(NetworkType networkType, HardwareConnectorState state) {
                print(networkType + " radio: " + state);
            }

            @Override
            public void connectedSensor(SensorConnection connection) {
                print("connected " + connection.getDeviceName());
            }

            @Override
            public void disconnectedSensor(SensorConnection connection) {
                print("disconnected " + connection.getDeviceName());
            }

            @Override
            public void onFirmwareUpdateRequired(SensorConnection connection, String current, String required) {
            }

            @Override
            public void hasData() {
            }
        });

        List<ConnectionParams> found = new ArrayList<>();
        connector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, new DiscoveryListener() {
            @Override
            public void onDeviceDiscovered(ConnectionParams params) {
                print("discovered " + params.getName() + " (" + params.getSensorType() + ")");
                found.add(params);
            }

            @Override
            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {
            }

            @Override
            public void onDiscoveredDeviceLost(ConnectionParams params) {
            }
        });
        for (int i = 0; i < 20 && found.isEmpty(); i++) { // the belt advertises twice a second
            belt.advertise(-60);
            run(0.5);
        }
        connector.stopDiscovery(NetworkType.BTLE);

        SensorConnection connection = connector.requestSensorConnection(found.get(0), new SensorConnection.Listener() {
            @Override
            public void onSensorConnectionStateChanged(SensorConnection connection, SensorConnectionState state) {
                print(connection.getDeviceName() + " " + state);
            }

            @Override
            public void onSensorConnectionError(SensorConnection connection, SensorConnectionError error) {
                print(connection.getDeviceName() + " error " + error);
            }

            @Override
            public void onNewCapabilityDetected(SensorConnection connection, CapabilityType type) {
                if (type == CapabilityType.Heartrate) { // comes with the first reading
                    Heartrate heartrate = (Heartrate) connection.getCurrentCapability(type);
                    print("heart rate " + heartrate.getHeartrateData().getHeartrateBpm() + " bpm");
                    heartrate.addListener(new Heartrate.Listener() {
                        @Override
                        public void onHeartrateData(Heartrate.Data data) {
                            print("heart rate " + data.getHeartrateBpm() + " bpm");
                        }

                        @Override
                        public void onHeartrateDataReset() {
                        }
                    });
                }
            }
        });
        for (int i = 0; i < 20 && !connection.isConnected(); i++) {
            run(0.5);
        }

        for (int beat = 0; beat < 5; beat++) { // the belt notifies once a second
            belt.setHeartRate(68 + 3 * beat).sendMeasurement();
            run(1);
        }

        Battery battery = (Battery) connection.getCurrentCapability(CapabilityType.Battery);
        battery.addListener(data -> print("battery " + data.getBatteryLevel()));
        battery.sendReadBatteryData();
        run(1);

        connector.shutdown();
        run(1);
        print("shut down");
    }
}

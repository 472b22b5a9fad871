/*
 * Checks that crank and wheel revolutions from a simulated speed-cadence sensor reach the
 * CrankRevs and WheelRevs capabilities and the connection's data. It also checks that out-of-range
 * crank and wheel speeds are dropped. measured() advances the sensor and returns the data
 * snapshot.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.measure;
import static org.junit.Assert.assertEquals;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.data.BikeSpeedCadenceData;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedCadenceTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    /**
     * 90 rpm at the crank and 300 rpm at the wheel; 300 rpm is 5 revolutions a second.
     */
    private final SimSensor sensor = new SimSensor(SimSensor.Kind.SPEED_CADENCE, "Cadence 6", "C0:FF:EE:00:06:01").setCadence(90)
            .setWheelRpm(300);
    private SensorConnection connection;

    private BikeSpeedCadenceData measured(int times) {
        measure(sensor, times);
        return (BikeSpeedCadenceData) connection.getData();
    }

    @Test
    public void speedAndCadenceReachTheCapabilitiesAndTheData() {
        connection = rig.connect(sensor, SensorType.BIKE_SPEED_CADENCE);
        measure(sensor, 1); // the first packet only seeds the counts
        List<Double> rpm = new ArrayList<>();
        ((CrankRevs) connection.getCurrentCapability(CapabilityType.CrankRevs))
                .addListener(data -> rpm.add(data.getCrankSpeed().asRevolutionsPerMinute()));
        WheelRevs wheel = (WheelRevs) connection.getCurrentCapability(CapabilityType.WheelRevs);

        BikeSpeedCadenceData data = measured(2);
        // One crank event for each measurement after the listener was added.
        assertEquals(2, rpm.size());
        assertEquals(90, rpm.get(1), 1); // whole rpm from ticks of 1/1024 s
        assertEquals(300, wheel.getWheelRevsData().getWheelSpeed().asRevolutionsPerMinute(), 0);
        assertEquals(10, wheel.getWheelRevsData().getAccumWheelRevs()); // 5 a second for 2 s
        assertEquals(90, data.instantCrankRPM, 1);
        assertEquals(300, data.instantWheelRPM);
        assertEquals(10, data.accumWheelRevolutions);
        // Two measurements give 2 s of speed time.
        assertEquals(2.0, data.accumSpeedTime, 0.01);
        assertEquals(3, data.accumCrankRevolutions, 1); // 1.5 a second for 2 s, in whole revolutions
    }

    @Test
    public void cranksOver600RpmAndWheelsOver3000RpmAreDroppedEachOnItsOwn() {
        connection = rig.connect(sensor, SensorType.BIKE_SPEED_CADENCE);
        measured(2);
        // 700 rpm is over 600 and is dropped, so the crank keeps 90 while the wheel's 600 is
        // taken.
        sensor.setCadence(700).setWheelRpm(600);
        BikeSpeedCadenceData data = measured(1);
        assertEquals(90, data.instantCrankRPM, 1);
        assertEquals(600, data.instantWheelRPM);

        // 3100 rpm is over 3000, so the wheel keeps 600.
        sensor.setCadence(80).setWheelRpm(3100);
        data = measured(1);
        assertEquals(600, data.instantWheelRPM);
    }
}

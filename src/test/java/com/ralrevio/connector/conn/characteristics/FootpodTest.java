/*
 * Connects a simulated footpod running at 2.5 m/s and 150 steps a minute, and checks that speed,
 * step rate, steps, distance and stride reach their capabilities. ConnectorRig connects the sensor
 * and measure advances it. The numbers below fit one second per measurement, counted from the
 * measurement that first brings the capabilities.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
// the connector reads System.currentTimeMillis (RSSI age, packet times): instrumented, it follows the simulated clock
@Config(instrumentedPackages = "com.ralrevio")
public class FootpodTest {

    /**
     * A new rig for each test.
     */
    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    @Test
    public void runSpeedStepsDistanceAndStrideOfAFootpod() {
        SimSensor pod = new SimSensor(SimSensor.Kind.FOOTPOD, "Pod 7", "C0:FF:EE:00:07:01").setRun(2.5, 150);
        SensorConnection connection = rig.connect(pod, SensorType.FOOTPOD);
        measure(pod, 1);
        // After one measurement there are six capabilities, and RunSteps is not among them yet.
        assertEquals(Set.of(CapabilityType.RunSpeed, CapabilityType.RunStepRate, CapabilityType.RunDistance, CapabilityType.RunStride,
                CapabilityType.Battery, CapabilityType.DeviceInfo), Set.copyOf(connection.getCurrentCapabilities()));
        AtomicInteger stepEvents = new AtomicInteger(); // RunSteps comes with the first whole step, from the same helper
        ((RunSteps) connection.getCurrentCapability(CapabilityType.RunStepRate)).addListener(data -> stepEvents.incrementAndGet());

        measure(pod, 2);
        RunSpeed.Data speed = ((RunSpeed) connection.getCurrentCapability(CapabilityType.RunSpeed)).getRunSpeedData();
        assertEquals(2.5, speed.getSpeed().asMetersPerSecond(), 1e-9);
        assertEquals(5.0, speed.getAccumulatedDistance().asMeters(), 1e-9);
        RunStepRate.Data steps = ((RunStepRate) connection.getCurrentCapability(CapabilityType.RunStepRate)).getRunStepRateData();
        assertEquals(150, steps.getStepRate().asEventsPerMinute(), 1e-9);
        // 2.5 steps a second for two measurements make 5 steps, just as 2.5 m/s makes 5 m.
        assertEquals(5.0, steps.getAccumulatedSteps(), 1e-9);
        // One step event for each measurement after the listener was added.
        assertEquals(2, stepEvents.get());
        assertTrue(connection.getCurrentCapabilities().contains(CapabilityType.RunSteps));
        RunDistance.Data distance = ((RunDistance) connection.getCurrentCapability(CapabilityType.RunDistance)).getRunDistanceData();
        assertEquals(5.0, distance.getAccumulatedDistance().asMeters(), 1e-9);
        // Stride is speed over step rate: 2.5 m/s ÷ 2.5 steps/s = 1 m.
        assertEquals(1.0, ((RunStride) connection.getCurrentCapability(CapabilityType.RunStride)).getRunStrideData().getStrideLength()
                .asMeters(), 1e-9);
        assertNull(connection.getData()); // a footpod has no data snapshot, only its capabilities
    }
}

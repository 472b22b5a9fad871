/*
 * Drives a simulated power meter through the connector's test rig and checks that a bike-power
 * connection reports power, cadence and wheel data in two places: to a listener on its BikePower
 * capability and in the connection's data snapshot. It also checks the full set of capabilities
 * the connection offers once measurements have arrived.
 */
package com.ralrevio.connector.conn.connections;

import static com.ralrevio.connector.ConnectorRig.idle;
import static com.ralrevio.connector.ConnectorRig.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.data.BTLEBikePowerData;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BikePowerTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    @Test
    public void powerCadenceAndWheelOfAPowerMeter() {
        SimSensor meter = new SimSensor(SimSensor.Kind.BIKE_POWER, "Meter 5", "C0:FF:EE:00:05:01").setPower(250).setCadence(90)
                .setWheelRpm(300);
        // The sensor type in the params decides the connection class, as the instanceof check
        // shows; the rig itself is passed as the connection's listener.
        SensorConnection connection = rig.connector.requestSensorConnection(new BTLEConnectionParams(meter.device, SensorType.BIKE_POWER), rig);
        assertTrue(connection instanceof BikePowerConnection);
        // Two seconds of idle let the simulated link connect before the first measurement is sent.
        idle(2);
        measure(meter, 1);
        BikePower power = (BikePower) connection.getCurrentCapability(CapabilityType.BikePower);
        List<Double> watts = new ArrayList<>();
        // The listener is added after the first measurement, so it records only the three 260 W
        // readings that follow and never the earlier 250 W one.
        power.addListener(data -> watts.add(data.getInstantaneousPower().asWatts()));

        meter.setPower(260);
        measure(meter, 3);
        assertEquals(List.of(260.0, 260.0, 260.0), watts);
        BTLEBikePowerData data = ((BikePowerConnection) connection).getBikePowerData();
        assertEquals(260, data.instantPower);
        assertEquals(90, data.instantCadence, 1);
        assertEquals(300, data.instantWheelRPM);
        assertEquals(15, data.wheelRevolutions); // 5 a second for 3 s
        // 300 rpm times 2.096 m is 628.8 m a minute, or 37.728 km/h, which the formatted string
        // shows to one decimal.
        assertEquals("37.7 km/h", data.formattedSpeed(true)); // on a 2.096 m wheel
        // Battery and device info come alongside the three data capabilities, and the comparison
        // is made on sets so their order doesn't matter.
        assertEquals(Set.of(CapabilityType.BikePower, CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.Battery,
                CapabilityType.DeviceInfo), Set.copyOf(connection.getCurrentCapabilities()));
    }
}

/*
 * Checks a simulated power meter's crank length and manual zero requests, the replies its listener
 * hears, and that refused requests keep earlier values. In these tests only a sensor wrapped by
 * SimPowerMeter has the control capability. Each test calls connect() first to get the connection
 * and the capability. The listener's calls are recorded in heard as strings of method name and
 * arguments.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static com.ralrevio.connector.ConnectorRig.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.connections.BikePowerConnection;
import com.ralrevio.connector.sim.SimPowerMeter;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Crank length and manual zero through the power meter's control point. */
@RunWith(RobolectricTestRunner.class)
public class PowerMeterControlTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimSensor meter = new SimSensor(SimSensor.Kind.BIKE_POWER, "Crank 9", "C0:FF:EE:00:09:01");
    /**
     * The strain and temperature that the manual zero reports back.
     */
    private final SimPowerMeter device = new SimPowerMeter(meter).setStrain(1012).setTemperature(24);
    private final List<String> heard = new ArrayList<>();
    private BikePowerConnection connection;
    private CyclePowerMeterControl control;

    private void connect() {
        connection = (BikePowerConnection) rig.connect(meter, SensorType.BIKE_POWER);
        control = (CyclePowerMeterControl) connection.getCurrentCapability(CapabilityType.CyclePowerMeterControl);
        control.addListener(record(CyclePowerMeterControl.Listener.class, heard));
    }

    @Test
    public void getsAndSetsTheCrankLengthAndZeroesTheMeter() {
        connect();
        // Nothing has been asked yet, so the crank length reads 0 and the zero reads -1.
        assertEquals(0, control.getCrankLength());
        assertEquals(-1, connection.getManualZeroStrainTicks());

        control.sendGetCrankLength(); // it holds 172.5 mm: whole millimetres come back
        idle(0.1);
        assertEquals(172, control.getCrankLength());
        control.sendSetCrankLength(170);
        idle(0.1);
        // The meter holds tenths of a millimetre, so 170 mm is stored as 1700.
        assertEquals(1700, device.crankLengthTenthsMm());
        assertEquals(170, control.getCrankLength());

        // True means the request was sent; the values only come with the reply.
        assertTrue(connection.sendManualZeroRequest());
        idle(0.1);
        assertEquals(1012, connection.getManualZeroStrainTicks());
        assertEquals(24, connection.getManualZeroTemperature());
        assertEquals(List.of("onGetCrankLengthResponse true 172", "onSetCrankLengthResponse true 170",
                "onManualZeroCalibrationResult true " + control.getLastManualZeroCalibrationResult()), heard);
    }

    @Test
    public void refusedRequestsKeepTheLastGoodValues() {
        connect();
        // Good values are set first, then heard is cleared so only the refusals are checked.
        control.sendSetCrankLength(170);
        connection.sendManualZeroRequest();
        idle(0.1);
        heard.clear();

        control.sendSetCrankLength(300); // longer than the meter can hold
        device.setStrain(1800); // a foot on a pedal: too far off to zero
        connection.sendManualZeroRequest();
        idle(0.1);
        // A refused crank length reports -1 and a refused zero reports null.
        assertEquals(List.of("onSetCrankLengthResponse false -1", "onManualZeroCalibrationResult false null"), heard);
        // Neither the meter nor the capability takes the refused 300 mm, and the zero keeps 1012
        // and 24.
        assertEquals(1700, device.crankLengthTenthsMm());
        assertEquals(170, control.getCrankLength());
        assertEquals(1012, connection.getManualZeroStrainTicks());
        assertEquals(24, connection.getManualZeroTemperature());
    }

    @Test
    public void aPowerMeterWithoutControlPointsAnswersUnsupported() {
        // Without a SimPowerMeter the capability is absent, requests return false and values stay
        // at -1 or null, trainer calls included.
        SimSensor plain = new SimSensor(SimSensor.Kind.BIKE_POWER, "Crank 10", "C0:FF:EE:00:09:02");
        BikePowerConnection c = (BikePowerConnection) rig.connect(plain, SensorType.BIKE_POWER);
        assertNull(c.getCurrentCapability(CapabilityType.CyclePowerMeterControl));
        assertFalse(c.sendManualZeroRequest());
        assertEquals(-1, c.getManualZeroStrainTicks());
        assertEquals(-1, c.getManualZeroTemperature());
        assertFalse(c.trainerSetErgMode(200));
        assertFalse(c.trainerInitSpindown());
        assertFalse(c.isSpindownInProgress());
        assertNull(c.getLastSpinDownResult());
    }
}

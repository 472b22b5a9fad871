/*
 * Checks that a heart-rate connection's Battery capability reports its level to listeners, both
 * from the automatic read and from explicit reads. The SimSensor's percentage is changed before
 * each read, and each read adds one level to the heard list, so the list records how percentages
 * map to levels, in order.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    @Test
    public void batteryLevelIsReadAfterTwentySecondsAndOnRequest() {
        SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 8", "C0:FF:EE:00:08:01").setBattery(51);
        Battery battery = (Battery) rig.connect(belt, SensorType.HEARTRATE).getCurrentCapability(CapabilityType.Battery);
        List<BatteryLevel> heard = new ArrayList<>();
        battery.addListener(data -> heard.add(data.getBatteryLevel()));
        idle(20);
        assertEquals(List.of(BatteryLevel.GOOD), heard); // read with the device information

        // The test expects 51 to give GOOD, 50 to give LOW, 10 to give CRITICAL and 0 to give
        // UNKNOWN; each read needs a one-second idle before its reply reaches the listener.
        for (int percent : new int[] {50, 10, 0}) {
            belt.setBattery(percent);
            assertTrue(battery.sendReadBatteryData());
            idle(1);
        }
        assertEquals(List.of(BatteryLevel.GOOD, BatteryLevel.LOW, BatteryLevel.CRITICAL, BatteryLevel.UNKNOWN), heard);
        // The getter keeps the level from the last read, so it matches the last entry heard.
        assertEquals(BatteryLevel.UNKNOWN, battery.getBatteryData().getBatteryLevel());
    }
}

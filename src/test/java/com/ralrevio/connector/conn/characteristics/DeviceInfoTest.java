package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    @Test
    public void deviceInformationIsReadAfterTwentySecondsAndOnRequest() {
        // The value stored under 0x2A29 is expected back as MANUFACTURER_NAME, and the one under
        // 0x2A26 below as FIRMWARE_REVISION.
        SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 9", "C0:FF:EE:00:09:01").setInfo(0x2A29, "Maker 9");
        DeviceInfo info = (DeviceInfo) rig.connect(belt, SensorType.HEARTRATE).getCurrentCapability(CapabilityType.DeviceInfo);
        List<String> heard = new ArrayList<>();
        info.addListener((type, value) -> heard.add(type + " " + value));
        assertNull(info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));

        idle(20);
        assertEquals(7, heard.size());
        assertEquals("Maker 9", info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));
        assertEquals("Belt 9", info.getDeviceInfo(DeviceInfo.Type.DEVICE_NAME));
        // The serial number is the address with its colons removed, so C0:FF:EE:00:09:01 gives
        // C0FFEE000901; the model number is the name of the SimSensor kind.
        assertEquals("C0FFEE000901", info.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER));
        assertEquals("HEART_RATE", info.getDeviceInfo(DeviceInfo.Type.MODEL_NUMBER));

        belt.setInfo(0x2A26, "2.1");
        assertTrue(info.sendReadDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION));
        idle(1);
        // Index 7 is the first entry after the seven from the automatic read.
        assertEquals("FIRMWARE_REVISION 2.1", heard.get(7));
        assertEquals("2.1", info.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION));
        // A type the sensor lacks is not requested, and the call returns false.
        assertFalse(info.sendReadDeviceInfo(DeviceInfo.Type.SYSTEM_ID)); // the sensor has none
    }
}

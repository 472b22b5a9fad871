package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.sim.SimFirmware;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDebugTest {

    @Rule
    public final FirmwareRig rig = new FirmwareRig();

    @Test
    public void debugLinesArriveWhileEnabled() {
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A40", "C0:FF:EE:00:00:41", 0x0103, 3, "1.0.0");
        SensorConnection connection = rig.discover(sim.sensor(), SensorType.BIKE_SPEED_CADENCE);
        idle(1);
        FirmwareDebug debug = (FirmwareDebug) connection.getCurrentCapability(CapabilityType.FirmwareDebug);
        List<String> lines = new ArrayList<>();
        // The bytes of each notification are decoded as UTF-8 into one line.
        debug.addListener(data -> lines.add(new String(data.getData(), UTF_8)));
        assertFalse(sim.sendDebug()); // off until asked for

        assertTrue(debug.sendEnableDebug());
        idle(1);
        assertTrue(sim.sendDebug());
        idle(1);
        assertEquals(1, lines.size());
        // The line ends with the revision the SimFirmware was built with, 1.0.0, and the message
        // argument shows the whole line if the check fails.
        assertTrue(lines.get(0), lines.get(0).endsWith("ms, firmware 1.0.0"));
        // getFirmwareDebugData keeps the bytes of the last line received.
        assertArrayEquals(lines.get(0).getBytes(UTF_8), debug.getFirmwareDebugData().getData());

        assertTrue(debug.sendDisableDebug());
        idle(1);
        // After disabling, the sensor sends nothing and the list keeps its single line.
        assertFalse(sim.sendDebug());
        assertEquals(1, lines.size());
    }
}

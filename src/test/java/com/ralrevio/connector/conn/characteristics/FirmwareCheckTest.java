package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareRevision;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.sim.SimFirmware;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {

    @Rule
    public final FirmwareRig rig = new FirmwareRig();

    @Before
    public void setUp() {
        // For product 0x0103, release 1.1.0 is flagged as the recommended one and 1.2.0 is a beta.
        rig.server.release(0x0103, "CadencePod", "1.0.0", false);
        rig.server.release(0x0103, "CadencePod", "1.1.0", true);
        rig.server.release(0x0103, "CadencePod", "1.2.0", false).beta = true;
    }

    @Test
    public void anOlderFirmwareIsReportedWithTheRevision() {
        // This sensor supplies device information, so the request goes out with legacy=0 and
        // device_info=0103.
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A30", "C0:FF:EE:00:00:31", 0x0103, 3, "1.0.0");
        SensorConnection connection = rig.discover(sim.sensor(), SensorType.BIKE_SPEED_CADENCE);

        assertTrue(FirmwareRig.idleUntil(() -> !rig.updatesRequired().isEmpty(), 60));
        // The event names the current version, then the recommended one: 1.0.0 is behind 1.1.0.
        assertEquals(Collections.singletonList("firmware 1.0.0 1.1.0"), rig.updatesRequired());
        FirmwareRevision revision = (FirmwareRevision) connection.getCurrentCapability(CapabilityType.FirmwareRevision);
        assertEquals("1.0.0", revision.getCurrentFirwareRevision());
        // asked with the device information the sensor gave over its control point
        assertEquals(1, rig.server.requests.size());
        assertTrue(rig.server.requests.get(0).contains("legacy=0"));
        assertTrue(rig.server.requests.get(0).contains("device_info=0103"));
    }

    @Test
    public void aSensorWithoutDeviceInformationIsCheckedByName() {
        // older firmware: no device information; its revision has a leading zero and a slot
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A31", "C0:FF:EE:00:00:32", 0x0103, 0, "01.1.0.a");
        // Without device information, the request is made by device name, CadencePod for this
        // sensor, with legacy=1.
        SensorConnection connection = rig.discover(sim.sensor(), SensorType.BIKE_SPEED_CADENCE);

        FirmwareChecker2 checker = ((BTLEDevice) connection.getDevice()).getFirmwareChecker();
        assertTrue(FirmwareRig.idleUntil(() -> checker.getRecommendedFirmwareVersionNumber() != null, 60));
        // Once the recommended version is known, one more second passes without any required
        // update being reported.
        assertFalse(FirmwareRig.idleUntil(() -> !rig.updatesRequired().isEmpty(), 1));
        assertTrue(rig.server.requests.get(0).contains("legacy=1"));
        assertTrue(rig.server.requests.get(0).contains("device_name=CadencePod"));
        FirmwareRevision revision = (FirmwareRevision) connection.getCurrentCapability(CapabilityType.FirmwareRevision);
        // The revision "01.1.0.a" is read as 1.1.0, with the leading zero and the trailing slot
        // dropped.
        assertEquals("1.1.0", revision.getCurrentFirwareRevision()); // the recommended one: nothing to report
        assertTrue(rig.updatesRequired().isEmpty());
    }

    @Test
    public void anUpgradeIsDueUnlessOnTheRecommendedOrABetaVersion() {
        List<String> required = new ArrayList<>();
        // The callback receives the current and the recommended version and records them here as
        // "current > recommended".
        FirmwareChecker2 checker = new FirmwareChecker2(RuntimeEnvironment.getApplication(),
                (current, recommended) -> required.add(current + " > " + recommended));
        ProductType cadencePod = ProductType.fromName("RPM");
        // A call that cannot start a check returns false, as for UNKNOWN or an empty version.
        assertFalse(checker.checkFirmwareUsingName(ProductType.UNKNOWN, "1.0.0")); // no firmware name for it
        assertFalse(checker.checkFirmwareUsingName(cadencePod, ""));
        assertFalse(checker.isFirmwareUpgradeRequired("1.0.0")); // nothing known yet
        // true means the fetch has started; its report comes later, so the test waits for it.
        assertTrue(checker.checkFirmwareUsingName(cadencePod, "0.9.0"));
        assertTrue(FirmwareRig.idleUntil(() -> !required.isEmpty(), 30));

        assertEquals(Collections.singletonList("0.9.0 > 1.1.0"), required); // even unlisted
        assertEquals("1.1.0", checker.getRecommendedFirmwareVersionNumber());
        assertTrue(checker.isFirmwareUpgradeRequired("1.0.0"));
        assertFalse(checker.isFirmwareUpgradeRequired("1.1.0"));
        // 1.2.0 is newer than the recommendation but is a beta, so no upgrade is due; 1.1.0 equals
        // the recommendation.
        assertFalse(checker.isFirmwareUpgradeRequired("1.2.0"));
        // a later check compares with the versions already fetched
        assertTrue(checker.checkFirmwareUsingName(cadencePod, "1.0.0"));
        // The second check reported at once, without any idling, and the server still saw only one
        // request.
        assertEquals(2, required.size());
        assertEquals(1, rig.server.requests.size());
    }

    @Test
    public void versionListsAreReadLeniently() {
        // The list has trailing commas after an object's last field and after the last element,
        // and the parser accepts both.
        List<FirmwareVersion> versions = FirmwareVersion.fromJson("[{\"firmware_name\":\"X\",\"firmware_directory\":\"x\","
                + "\"firmware_vendor\":\"v\",\"firmware_version\":\"7.2.0.1\",\"firmware_comment\":\" new \",},"
                + "{\"firmware_name\":\"X\",\"firmware_directory\":\"x\",\"firmware_vendor\":\"v\",\"firmware_version\":\"1.9.9\","
                + "\"firmware_comment\":\"old\",\"firmware_current_version\":true},"
                + "{\"firmware_name\":\"X\",\"firmware_version\":\"3.0.0\"},]");
        assertEquals(2, versions.size()); // the entry without directory, vendor and comment is left out
        assertEquals("1.9.9", versions.get(0).getVersion()); // sorted by version
        assertEquals("2.0.1", versions.get(1).getVersion()); // four parts: the first is dropped
        assertEquals("new", versions.get(1).getComment());
        // An entry without firmware_current_version is not current; the 1.9.9 entry, which has it,
        // is the one found as recommended.
        assertFalse(versions.get(1).isCurrentVersion());
        assertEquals(versions.get(0), FirmwareVersion.findRecommendedVersion(versions));
        // The URL ends with the directory, then the name, vendor and version, so x, X, v and 2.0.1
        // give /x/X_v.2.0.1.bin.
        assertTrue(versions.get(1).getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN).endsWith("/x/X_v.2.0.1.bin"));
        // Input that is not a JSON list yields null.
        assertNull(FirmwareVersion.fromJson("not a list"));
    }
}

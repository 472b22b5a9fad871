/*
 * Drives firmware upgrades of simulated speed-cadence sensors end to end, and decodes a firmware
 * package by hand. SimFirmwareServer lists releases per hardware id, and SimFirmware plays the
 * sensor and keeps the bytes it receives. The FirmwareRig rule runs each upgrade and collects
 * download progress, flash progress and failure results. Each upgrade test connects through
 * connect(), then checks the result code, the sensor's revision and the bytes it received. Some
 * simulated sensors go through a bootloader; others have two slots, and their revision ends in the
 * letter of the slot they run from.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.sim.SimFirmware;
import com.ralrevio.connector.sim.SimFirmwareServer;
import com.ralrevio.connector.sim.SimRadio;
import com.ralrevio.connector.sim.SimSensor;
import com.ralrevio.connector.util.Features;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SimRadio is installed as a Robolectric shadow, so the class it shadows answers from the
 * simulation in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimRadio.class)
public class FirmwareUpgradeTest {

    /**
     * JUnit builds a new test instance, and so a new rig, for each test, so releases, progress
     * lists and failures never carry over from one test to the next.
     */
    @Rule
    public final FirmwareRig rig = new FirmwareRig();

    @Before
    public void setUp() {
        // Rules wrap the @Before methods, so the rig is already set up when the feature is
        // switched on.
        Features.enable(FirmwareRig.UPGRADE_FEATURE);
    }

    /**
     * Discovers the simulated sensor as a bike speed-cadence sensor and polls until the upgrade
     * capability exists and knows a recommended revision. Asserting on the poll makes a test fail
     * here rather than later on a null capability.
     */
    private SensorConnection connect(SimFirmware sim) {
        SensorConnection connection = rig.discover(sim.sensor(), SensorType.BIKE_SPEED_CADENCE);
        assertTrue(FirmwareRig.idleUntil(() -> connection.getCurrentCapability(CapabilityType.FirmwareUpgrade) != null
                && ((FirmwareUpgrade) connection.getCurrentCapability(CapabilityType.FirmwareUpgrade)).getRecommendedFirmwareRevision() != null, 60));
        return connection;
    }

    /**
     * Returns null when the connection has no upgrade capability, since casting null succeeds.
     */
    private static FirmwareUpgrade upgradeOf(SensorConnection connection) {
        return (FirmwareUpgrade) connection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
    }

    @Test
    public void upgradesThroughTheDfuBootloader() {
        // The sensor runs 1.0.0 and 1.1.0 is the release with the flag set, so an upgrade is
        // required and the call below with no version ends on 1.1.0.
        rig.server.release(0x0103, "CadencePod", "1.0.0", false);
        SimFirmwareServer.Release release = rig.server.release(0x0103, "CadencePod", "1.1.0", true);
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A17", "C0:FF:EE:00:00:21", 0x0103, 3, "1.0.0");
        FirmwareUpgrade upgrade = upgradeOf(connect(sim));
        assertTrue(upgrade.isFirmwareUpgradeRequired());
        assertEquals("release 1.1.0", upgrade.getFirmwareDescription("1.1.0"));

        // A null version leaves the choice of release to the upgrade; the asserts show it picks
        // 1.1.0 and the sensor holds exactly that release's image.
        assertEquals(SUCCESS, rig.upgrade(upgrade, null, 60));
        assertEquals("1.1.0", sim.revision());
        assertArrayEquals(release.image, sim.received());
        assertEquals(100, (int) rig.downloadProgress.get(rig.downloadProgress.size() - 1));
        assertEquals(Arrays.asList(0, 20, 40, 60, 80, 100, 100), rig.flashProgress); // 20 bytes a packet, then done
        assertTrue(rig.failures.isEmpty());
        assertFalse(upgrade.isFirmwareUpgradeInProgress());
    }

    @Test
    public void upgradesTheOtherSlotOverTheControlPoint() {
        SimFirmwareServer.Release release = rig.server.release(0x0202, "CadencePod", "1.1.0", true);
        release.image = SimFirmwareServer.image("1.1.0", 2100); // three blocks
        // The revision's last letter says the sensor runs from slot A, so the upgrade has to go to
        // slot B.
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A18", "C0:FF:EE:00:00:22", 0x0202, 2, "1.0.0.a");
        FirmwareUpgrade upgrade = upgradeOf(connect(sim));

        assertEquals(SUCCESS, rig.upgrade(upgrade, "1.1.0", 60));
        // The sim reports the flashed slot as a suffix: 1.1.0 went to B, the slot it was not
        // running from.
        assertEquals("1.1.0.b", sim.revision());
        assertArrayEquals(release.image, sim.received());
        assertTrue(rig.downloadProgress.size() > 3);
        // Each of the three blocks adds a third, truncated: 100 × 1 / 3 = 33 and 100 × 2 / 3 = 66.
        assertEquals(Arrays.asList(0, 33, 66, 100), rig.flashProgress); // by block
        // back again, the sensor reports the new revision and needs no upgrade
        assertTrue(FirmwareRig.idleUntil(() -> "1.1.0".equals(upgrade.getCurrentFirwareRevision()), 40));
        // The capability's revision has no slot letter, unlike sim.revision(). Once it equals the
        // released 1.1.0, no upgrade is required.
        assertFalse(upgrade.isFirmwareUpgradeRequired());
    }

    @Test
    public void failedUpgradesSayWhyAndLeaveTheFirmware() throws IOException {
        rig.server.release(0x0303, "CadencePod", "1.0.5", false).image = null; // listed, but its file is missing
        SimFirmwareServer.Release release = rig.server.release(0x0303, "CadencePod", "1.1.0", true);
        release.image = SimFirmwareServer.image("1.1.0", 400);
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A20", "C0:FF:EE:00:00:23", 0x0303, 3, "1.0.0");
        SensorConnection connection = connect(sim);
        FirmwareUpgrade upgrade = upgradeOf(connection);

        // 9.9.9 is not listed for hardware 0x0303, so the upgrade stops with a missing-firmware
        // result.
        assertEquals(FIRMWARE_MISSING_ERROR, rig.upgrade(upgrade, "9.9.9", 0));
        // 1.0.5 is listed but has no image to serve, so the download fails with a server error.
        assertEquals(DOWNLOAD_SERVER_ERROR, rig.upgrade(upgrade, "1.0.5", 30));

        // a file already downloaded whose CRC doesn't match: the bootloader refuses the image
        File file = FirmwareRig.downloadFile(connection, "1.1.0", FirmwareFileType.BIN);
        // XOR with a nonzero value always changes the byte, so the file's last byte no longer
        // matches what the server would serve.
        byte[] broken = SimFirmwareServer.dfuFile(release.image);
        broken[broken.length - 1] ^= 0x5A;
        // The download folder may not exist yet, and without it Files.write throws
        // NoSuchFileException.
        file.getParentFile().mkdirs();
        // Left at the download path, the file is taken as already downloaded, so this upgrade
        // flashes it as it is.
        Files.write(file.toPath(), broken);
        assertEquals(DEVICE_ERROR, rig.upgrade(upgrade, "1.1.0", 60));
        // The refused image leaves the old revision in place and the sensor out of its bootloader.
        assertEquals("1.0.0", sim.revision());
        assertFalse(sim.inDfuMode());

        // cancelled while flashing: the sensor leaves its bootloader with the firmware it had
        assertTrue(file.delete());
        // Cleared so that the poll below counts only this attempt's flash progress.
        rig.flashProgress.clear();
        // SUCCESS here only means the upgrade started; it goes on running while the test idles.
        assertEquals(SUCCESS, upgrade.upgradeFirmware("1.1.0"));
        // More than one entry means flashing has moved past its first report, so the cancel lands
        // mid-transfer.
        assertTrue(FirmwareRig.idleUntil(() -> rig.flashProgress.size() > 1, 30));
        // A second request while one is running is refused at once.
        assertEquals(UPGRADE_ALREADY_IN_PROGRESS, upgrade.upgradeFirmware("1.1.0"));
        upgrade.cancelFirmwareUpgrade();
        assertTrue(FirmwareRig.idleUntil(() -> !upgrade.isFirmwareUpgradeInProgress(), 40));
        assertEquals(USER_CANCELLED, upgrade.getLastFirmwareResult());
        assertEquals("1.0.0", sim.revision());
        // Fewer bytes than the image reached the sensor, so cancelling cut the transfer short.
        assertTrue(sim.received().length < release.image.length);
        // Only these three, in order. The missing-firmware result of the first call is returned
        // but is not among the rig's failures.
        assertEquals(Arrays.asList(DOWNLOAD_SERVER_ERROR, DEVICE_ERROR, USER_CANCELLED), rig.failures);
    }

    @Test
    public void slotsAndChecksumsDecideTheTwoSlotFlashing() throws IOException {
        SimFirmwareServer.Release release = rig.server.release(0x0202, "CadencePod", "1.1.0", true);
        SimFirmware sim = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A21", "C0:FF:EE:00:00:24", 0x0202, 2, "1.0.0.b");
        SensorConnection connection = connect(sim);
        FirmwareUpgrade upgrade = upgradeOf(connection);

        // a package whose checksum for slot A is wrong: the sensor refuses the image at the end of the transfer
        File file = FirmwareRig.downloadFile(connection, "1.1.0", FirmwareFileType.WFFIRMWARE);
        file.getParentFile().mkdirs();
        // With (?m) the pattern matches line by line, so only the whole slot A checksum line
        // becomes 00 00 and the image bytes stay intact.
        Files.write(file.toPath(), SimFirmwareServer.abPackage(release.image).replaceAll("(?m)^; a: .*$", "; a: 00 00").getBytes(UTF_8));
        assertEquals(DEVICE_ERROR, rig.upgrade(upgrade, "1.1.0", 60));
        assertEquals("1.0.0.b", sim.revision());
        assertArrayEquals(release.image, sim.received()); // it came whole, at slot A's address

        // downloaded whole, it goes to slot A, the one the sensor doesn't run from
        assertTrue(file.delete());
        // Waits for the link to be CONNECTED again after the failed attempt before starting the
        // next one.
        assertTrue(FirmwareRig.idleUntil(() -> connection.getConnectionState() == SensorConnectionState.CONNECTED, 30));
        assertEquals(SUCCESS, rig.upgrade(upgrade, "1.1.0", 60));
        // The sensor ran from slot B, so the good package lands in A and the revision ends in a.
        assertEquals("1.1.0.a", sim.revision());

        // a sensor that doesn't say which slot it runs from is not flashed
        SimFirmware unslotted = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A22", "C0:FF:EE:00:00:25", 0x0202, 2, "1.0.0");
        // The first sensor is let go before the second one is connected.
        rig.connector.requestSensorDisconnection(connection);
        FirmwareUpgrade other = upgradeOf(connect(unslotted));
        // Its revision 1.0.0 has no slot letter, so the upgrade is refused before any byte is
        // sent.
        assertEquals(INVALID_TARGET_LOCATION_AB, rig.upgrade(other, "1.1.0", 30));
        assertEquals(0, unslotted.received().length);
    }

    @Test
    public void upgradesGiveUpOnASensorThatStaysAway() {
        // rebooted into its bootloader, it isn't seen again
        rig.server.release(0x0403, "CadencePod", "1.1.0", true);
        SimFirmware dfu = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A23", "C0:FF:EE:00:00:26", 0x0403, 3, "1.0.0");
        SensorConnection connection = connect(dfu);
        FirmwareUpgrade upgrade = upgradeOf(connection);
        // This upgrade is started directly rather than through rig.upgrade, so the rig is
        // registered by hand to record the failure.
        upgrade.addListener(rig);
        assertEquals(SUCCESS, upgrade.upgradeFirmware());
        // Taking the sensor out of range only once it is in its bootloader makes the loss happen
        // mid-upgrade.
        assertTrue(FirmwareRig.idleUntil(dfu::inDfuMode, 60));
        dfu.setInRange(false);
        assertTrue(FirmwareRig.idleUntil(() -> !upgrade.isFirmwareUpgradeInProgress(), 120));
        // A sensor lost in its bootloader ends as a timeout; the two-slot case below ends as a
        // connection error instead.
        assertEquals(DEVICE_TIMEOUT, upgrade.getLastFirmwareResult());

        // dropped to start flashing, the two-slot sensor isn't seen again
        rig.connector.requestSensorDisconnection(connection);
        rig.server.release(0x0402, "CadencePod", "1.1.0", true);
        SimFirmware ab = new SimFirmware(SimSensor.Kind.SPEED_CADENCE, "RPM 5A24", "C0:FF:EE:00:00:27", 0x0402, 2, "1.0.0.a");
        FirmwareUpgrade other = upgradeOf(connect(ab));
        other.addListener(rig);
        // Cleared so that contains(0) below sees this upgrade's first flash report and not an
        // earlier one.
        rig.flashProgress.clear();
        assertEquals(SUCCESS, other.upgradeFirmware());
        assertTrue(FirmwareRig.idleUntil(() -> rig.flashProgress.contains(0), 60)); // downloaded, link dropped
        ab.setInRange(false);
        assertTrue(FirmwareRig.idleUntil(() -> !other.isFirmwareUpgradeInProgress(), 60));
        assertEquals(DEVICE_CONNECTION_ERROR, other.getLastFirmwareResult());
        // The rig listens to both upgrades and recorded each failure in the order it happened.
        assertEquals(Arrays.asList(DEVICE_TIMEOUT, DEVICE_CONNECTION_ERROR), rig.failures);
    }

    @Test
    public void packagesSplitIntoBlocksOfPacketsForTheirSlot() throws IOException {
        // 1100 bytes make one full block of 1024 and leave 76 for a second block.
        byte[] image = SimFirmwareServer.image("2.0.0", 1100);
        // The header gives the file name, the slot A and B checksums, the init vector and, after
        // @, the hex base address 0x1000.
        StringBuilder a = new StringBuilder("; file: firmwareA\n; a: 34 12 78 56\n; b: BC 9A F0 DE\n; i: 11 22\n@1000\n");
        // Each image byte goes in as two hex digits and a space; & 0xFF passes it as an unsigned
        // int from 0 to 255.
        for (byte b : image) {
            a.append(String.format("%02X ", b & 0xFF));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.WFFirmware");
        // q ends a section, and a second firmware for B follows at 0x9000 with four bytes.
        Files.write(file.toPath(), (a + "\nq\n; file: firmwareB\n@9000\n01 02 03 04\nq\n").getBytes(UTF_8));

        // false selects the B firmware and true the A one, as the asserts on base address and size
        // show.
        WBFirmware firmwareB = WBFirmwarePackage.fromFile(file, false).getFirmwarePlain();
        assertEquals(0x9000, firmwareB.ulBaseAddress());
        assertEquals(4, firmwareB.codeSize());
        WBFirmwarePackage packageA = WBFirmwarePackage.fromFile(file, true);
        // The package has no encrypted firmware, and the plain one reports 0 as its encrypted
        // byte.
        assertNull(packageA.getFirmwareEncrypted());
        WBFirmware firmware = packageA.getFirmwarePlain();
        assertEquals(0x1000, firmware.ulBaseAddress());
        assertEquals(0, firmware.getEncryptedByte());

        // Rewinds to the start of the image; it has to succeed before any packet is encoded.
        assertTrue(firmware.resetCodePointer());
        firmware.setBootloadCommandVersion((byte) 2);
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<Integer> percents = new ArrayList<>();
        while (firmware.hasDataToSend()) {
            // A fresh 20-byte buffer for each packet; encodeDataPacket fills it and returns the
            // opcode it wrote first.
            ByteBuffer buffer = ByteBuffer.allocate(20);
            byte op = firmware.encodeDataPacket(buffer);
            // Only the bytes actually written count, so a short last packet is copied short.
            byte[] packet = Arrays.copyOf(buffer.array(), buffer.position());
            assertEquals(op, packet[0]);
            packets.add(packet);
            // Data packets carry an opcode and a sequence number before the payload, so the
            // payload starts at offset 2.
            if (op == FCP_OpCode.DATA_PACKET.getCode()) {
                data.write(packet, 2, packet.length - 2);
                percents.add(firmware.blockPercent());
            }
        }
        // All payloads together equal the image, so no byte is lost or repeated across blocks.
        assertArrayEquals(image, data.toByteArray());
        // block 1: start at 0x1000, 57 packets (56 full, one of 16 bytes), end with 1024 bytes
        assertArrayEquals(new byte[] {4, 0x00, 0x10, 0, 0}, packets.get(0));
        // The start packet above is opcode 4 with 0x1000 written low byte first. The 56 full
        // packets of 18 payload bytes give 1008, and 16 more make 1024.
        for (int i = 1; i <= 56; i++) {
            assertEquals(20, packets.get(i).length);
            assertEquals(i - 1, packets.get(i)[1]);
        }
        // 16 payload bytes plus the 2-byte header.
        assertEquals(18, packets.get(57).length);
        // Opcode 6 ends the block with its length low byte first: 0x0400 = 1024.
        assertArrayEquals(new byte[] {6, 0x00, 0x04}, packets.get(58));
        // block 2 goes on at 0x1400 with its own numbering: 76 bytes in 5 packets
        assertArrayEquals(new byte[] {4, 0x00, 0x14, 0, 0}, packets.get(59));
        // Block 2 starts at 0x1400 = 0x1000 + 1024, right after block 1, and its sequence numbers
        // start again at 0.
        assertEquals(0, packets.get(60)[1]);
        // 76 = 4 × 18 + 4, so packets 60 to 63 are full and packet 64 holds 2 + 4 = 6 bytes.
        assertEquals(6, packets.get(64).length);
        assertArrayEquals(new byte[] {6, 76, 0}, packets.get(65));
        // the end carries the slots' checksums and the init vector
        assertArrayEquals(new byte[] {7, 0x34, 0x12, (byte) 0xBC, (byte) 0x9A, 0x11, 0x22, 0x78, 0x56, (byte) 0xF0, (byte) 0xDE},
                packets.get(66));
        // The last packet, opcode 7, carries the first byte pairs of a and b, then the init
        // vector, then the second pairs of a and b. Block 1 takes 59 packets (start, 57 data, end)
        // and block 2 takes 7 (start, 5 data, end), so with the last one there are 67.
        assertEquals(67, packets.size());
        // Read after each data packet, blockPercent starts at 0 and ends here at 50, not 100.
        assertEquals(Integer.valueOf(0), percents.get(0));
        assertEquals(Integer.valueOf(50), percents.get(percents.size() - 1));
        ByteBuffer after = ByteBuffer.allocate(20);
        // Once everything is sent, encoding gives the NULL opcode and writes nothing.
        assertEquals(FCP_OpCode.NULL.getCode(), firmware.encodeDataPacket(after));
        assertEquals(0, after.position());
    }
}

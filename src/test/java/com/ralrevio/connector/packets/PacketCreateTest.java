/*
 * Each test builds byte arrays by hand and passes them to the receive helper. The helper wraps
 * them in an Android characteristic whose UUID comes from the characteristic type, so
 * BTLECharacteristic.create has to map the UUID back to that type before Packet.create picks the
 * packet class. The response classes' request encoders supply the bytes for round trips, and the
 * tests check parsed values as well as the results for short, failed and unknown input.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.DCP_Packet.DCP_OpCode;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

/**
 * Packet.create on the bytes a device sends, one test a family: each response lands in its class
 * with its values, and requests the app writes read back through the matching response.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketCreateTest {

    /**
     * The varargs form lets test bytes be written as plain ints such as 0xFE without casts.
     */
    private static Packet receive(BTLECharacteristic.Type type, int... bytes) {
        return receive(type, bytes(bytes));
    }

    private static Packet receive(BTLECharacteristic.Type type, byte[] value) {
        // The type's code is put into the Bluetooth base UUID as four hex digits; for example, a
        // code of 0x1234 gives 00001234-0000-1000-8000-00805f9b34fb.
        UUID uuid = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", type.getCode()));
        BluetoothGattCharacteristic raw = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        raw.setValue(value);
        BTLECharacteristic ch = BTLECharacteristic.create(raw);
        // This fails the test early if the UUID doesn't map back to the type, rather than letting
        // Packet.create see the wrong characteristic.
        assertEquals(type, ch.getType());
        return Packet.create(ch);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps only the low eight bits, so 0xFF and 255 give the same byte, which Java
        // reads as -1.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the combined length, and b is then copied over that tail.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void wccpResponseCarriesTheConnectionIdOnlyOnSuccess() {
        // RESPONSE 1, answering CONNECTION_INIT 2, SUCCESS 1, connection id 7
        WCCPR_ConnectionInitPacket ok = (WCCPR_ConnectionInitPacket) receive(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT, 1, 2, 1, 7);
        assertTrue(ok.getRspCode().success());
        assertEquals(7, ok.getConnectionId());

        // a failure (UNSPECIFIED_ERROR 4) has two bytes only and no id
        WCCPR_Packet failed = (WCCPR_Packet) receive(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT, 1, 2, 4);
        // The two-byte failure still resolves to the connection-init packet type, but it carries
        // -1 in place of an id.
        assertEquals(Packet.Type.WCCPR_ConnectionInitPacket, failed.getType());
        assertFalse(failed.getRspCode().success());
        assertEquals(-1, failed.getConnectionId());
    }

    @Test
    public void dcpResponsesAndDisplayStateParse() {
        BTLECharacteristic.Type dcp = BTLECharacteristic.Type.DISPLAY_CONTROL_POINT;
        // Every response here starts with the RESPONSE op code, then the op code it answers, then
        // a result byte, with 1 taken as success.
        int response = DCP_OpCode.RESPONSE.getCode(), success = 1;

        DCPR_BacklightPacket backlight = (DCPR_BacklightPacket) receive(dcp, response, DCP_OpCode.GET_BACKLIGHT.getCode(), success, 80);
        assertTrue(backlight.successfull());
        assertEquals(80, backlight.getBacklightPercent());

        DCPR_ConfigVersionsPacket versions = (DCPR_ConfigVersionsPacket) receive(dcp, response, DCP_OpCode.GET_CONFIG_VERSIONS.getCode(), success, 2, 3);
        assertArrayEquals(new int[] { 2, 3 }, versions.getVersions());
        // A result byte of 3 with nothing after it still parses, as a failure with no versions.
        DCPR_ConfigVersionsPacket refused = (DCPR_ConfigVersionsPacket) receive(dcp, response, DCP_OpCode.GET_CONFIG_VERSIONS.getCode(), 3);
        assertFalse(refused.successfull());
        assertEquals(0, refused.getVersions().length); // copied with Arrays.copyOf by the helper

        // A set request's options come back in the same order in the display's answer.
        byte[] set = DCPR_DateDisplayOptionsPacket.encodeSetRequest(DisplayDateFormat.DAY_MONTH, DisplayTimeFormat.HOURS_24,
                DisplayDayOfWeek.MONDAY, DisplayWatchFaceStyle.ANALOG);
        // The answer is built as RESPONSE, then the request's op code from set[0], then a success
        // byte, then the request's option bytes from set[1] onward.
        byte[] answer = concat(bytes(response, set[0], success), Arrays.copyOfRange(set, 1, set.length));
        DCPR_DateDisplayOptionsPacket options = (DCPR_DateDisplayOptionsPacket) receive(dcp, answer);
        assertEquals(DisplayDateFormat.DAY_MONTH, options.getDateFormat());
        assertEquals(DisplayTimeFormat.HOURS_24, options.getTimeFormat());
        assertEquals(DisplayDayOfWeek.MONDAY, options.getStartDayOfWeek());
        assertEquals(DisplayWatchFaceStyle.ANALOG, options.getWatchfaceStyle());

        // page 2 shown, NE and SW held
        DCP_DisplayStatePacket state = (DCP_DisplayStatePacket) receive(dcp, DCP_OpCode.DISPLAY_STATE.getCode(), 2,
                DisplayButtonPosition.NORTH_EAST.getMask() | DisplayButtonPosition.SOUTH_WEST.getMask());
        assertEquals(2, state.getPageIndex());
        // The third byte is a bit mask built by OR-ing each held button's mask, so NORTH_WEST,
        // which is left out, reads as not pressed.
        assertTrue(state.isButtonPressed(DisplayButtonPosition.SOUTH_WEST));
        assertFalse(state.isButtonPressed(DisplayButtonPosition.NORTH_WEST));

        // an unknown op code falls back to NULL and gives no packet rather than an exception
        assertEquals(DCP_OpCode.NULL, DCP_OpCode.fromCode((byte) 0x7F));
        assertNull(receive(dcp, 0x7F, 0));
    }

    @Test
    public void cpmcpwResponsesAndCalibrationUnits() {
        BTLECharacteristic.Type cp = BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT;
        // RESPONSE 1, SET_SLOPE 0x04, SUCCESS 1
        CPMCPWR_Packet slope = (CPMCPWR_Packet) receive(cp, 1, 0x04, 1);
        assertTrue(slope instanceof CPMCPWR_SetSlopePacket);
        assertTrue(slope.success());
        // TRAINER_SET_WIND_SPEED 0x47 answered with TRAINER_ERROR 0x40
        CPMCPWR_Packet wind = (CPMCPWR_Packet) receive(cp, 1, 0x47, 0x40);
        assertEquals(Packet.Type.CPMCPWR_SetWindSpeedPacket, wind.getType());
        assertFalse(wind.success());
        // For 0x50 only the packet type is checked.
        assertEquals(Packet.Type.CPMCPWR_TestOpPacket, receive(cp, 1, 0x50, 1).getType());

        // The slopes written by SET_SLOPE and SET_TEMP_SLOPE read back unchanged through READ_CALIBRATION
        // (0x09): [op, rsp, error, slope u16, temp slope s16, dpot].
        byte[] s = CPMCPWR_SetSlopePacket.encodeRequest(0.1f, 64748);
        byte[] t = CPMCPWR_SetTempSlopePacket.encodeRequest(-1.5f, 64748);
        CPMCPWR_ReadCalibrationPacket cal = (CPMCPWR_ReadCalibrationPacket) receive(cp, 1, 0x09, 1, 0, s[1], s[2], t[1], t[2], 5);
        assertEquals(0.1, cal.getStrainGaugeSlope(), 1e-6);
        assertEquals(-1.5, cal.getTemperatureSlope(), 1e-9);
        assertEquals(5, cal.getDpot());
    }

    @Test
    public void txcpResponsesAndTransferParts() {
        BTLECharacteristic.Type cp = BTLECharacteristic.Type.TICKRX_CONTROL_POINT;
        // response type 0xFE, AbortOperation 0xFC, Success 1
        TXCPR_AbortOperationPacket abort = (TXCPR_AbortOperationPacket) receive(cp, 0xFE, 0xFC, 1);
        assertTrue(abort.success());
        TXCPR_EraseActivitiesPacket erase = (TXCPR_EraseActivitiesPacket) receive(cp, 0xFE, 0x21, 4);
        assertFalse(erase.success());
        assertEquals(Packet.Type.TXCPR_VibratePacket, receive(cp, 0xFE, 0x3D, 1).getType());
        // GetActivityType 0x0B answered with the unsigned code of INVALID
        assertEquals(ActivityType.INVALID, ((TXCPR_GetActivityTypePacket) receive(cp, 0xFE, 0x0B, 1, 0xFF)).getActivityType());

        // event type 0xFD, ActivityPart 0x65: sequence 7, two bytes of data
        TXCPE_ActivityPartPacket part = (TXCPE_ActivityPartPacket) receive(cp, 0xFD, 0x65, 7, 0xAA, 0xBB);
        assertEquals(7, part.getSequenceNumber());
        // getData returns the bytes that follow the sequence number.
        assertArrayEquals(bytes(0xAA, 0xBB), part.getData());
        // SummariesPart 0x64 with nothing after the sequence number ends the transfer
        TXCPE_SummariesPartPacket last = (TXCPE_SummariesPartPacket) receive(cp, 0xFD, 0x64, 255);
        // 255 reads back as 255 rather than -1, so the sequence number is read unsigned.
        assertEquals(255, last.getSequenceNumber());
        assertNull(last.getData());
    }

    @Test
    public void firmwareControlPointResponses() {
        BTLECharacteristic.Type cp = BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT;
        int response = FCP_OpCode.RESPONSE.getCode(), success = 1;

        // After the header come the device info bytes in the order the getters read them: two for
        // product id, one for vendor, one for hardware version, two for model number (0x78 at
        // index 0), two for capabilities, then the platform byte.
        FCPR_ReadDeviceInfoPacket info = (FCPR_ReadDeviceInfoPacket) receive(cp, response, FCP_OpCode.READ_DEVICE_INFO.getCode(), success,
                0x34, 0x12, 0x56, 0x02, 0x78, 0x01, 0x0F, 0x00, 3);
        assertTrue(info.successfull());
        assertEquals(0x34, info.getProductId(0));
        assertEquals(0x12, info.getProductId(1));
        assertEquals(0x56, info.getVendorId());
        assertEquals(0x02, info.getHardwareVersion());
        assertEquals(0x01, info.getModelNumber(1));
        assertEquals(0x0F, info.getDeviceCapabilities(0));
        assertEquals(3, info.getWahooBluePlatform());
        // a device that sends no platform byte
        FCPR_ReadDeviceInfoPacket older = (FCPR_ReadDeviceInfoPacket) receive(cp, response, FCP_OpCode.READ_DEVICE_INFO.getCode(), success,
                0x34, 0x12, 0x56, 0x02, 0x78, 0x01, 0x0F, 0x00);
        assertEquals(0x56, older.getVendorId());
        // Without that last byte the platform reads as 0, while the other fields still parse.
        assertEquals(0, older.getWahooBluePlatform());

        // version byte present, encryption byte missing: the latter stays unknown
        FCPR_InitDataTansferPacket init = (FCPR_InitDataTansferPacket) receive(cp, response, FCP_OpCode.INIT_DATA_TRANSFER.getCode(), success, 2);
        assertTrue(init.isBootloaderCommandVersionKnown());
        assertEquals(2, init.getBootloaderCommandVersion());
        assertFalse(init.isSupportsEncryptionKnown());

        // A lone op-code byte with no response header is enough to give a packet-response packet.
        assertEquals(Packet.Type.FCP_PacketResponsePacket, receive(cp, FCP_OpCode.PACKET_RESPONSE.getCode()).getType());
        // the writer switches on fromCode of the byte it sent, NULL included
        assertEquals(FCP_OpCode.NULL, FCP_OpCode.fromCode(FCP_OpCode.NULL.getCode()));
        assertEquals(FCP_OpCode.NULL, FCP_OpCode.fromCode((byte) 0x7F));
    }

    @Test
    public void batteryAndDeviceInformation() {
        // A single byte is the whole battery level, here 87 percent.
        assertEquals(87, ((BatteryLevelPacket) receive(BTLECharacteristic.Type.BATTERY_LEVEL, 87)).getBatteryLevel());
        // level state: the percent, then a power state byte
        assertEquals(15, ((LevelStatePacket) receive(BTLECharacteristic.Type.BATTERY_LEVEL_STATE, 15, 0x16)).getBatteryLevel());
        // The same 0x16 byte alone on the power-state characteristic gives a packet of its own
        // type.
        assertEquals(Packet.Type.PowerStatePacket, receive(BTLECharacteristic.Type.BATTERY_POWER_STATE, 0x16).getType());

        // GATT strings, padded as some devices send them
        byte[] name = "HR Belt 1234\0\0".getBytes();
        // The trailing NUL bytes are dropped from the name.
        assertEquals("HR Belt 1234", ((DeviceNamePacket) receive(BTLECharacteristic.Type.GENERAL_DEVICE_NAME, name)).getDeviceName());
        // A trailing space is trimmed from the model number as well.
        assertEquals("HRM-2", ((ModelNumberPacket) receive(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER, "HRM-2 ".getBytes())).getModelNumber());
        // An unpadded string comes back unchanged.
        assertEquals("0123", ((SerialNumberPacket) receive(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER, "0123".getBytes())).getSerialNumber());
    }
}

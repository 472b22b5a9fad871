package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static com.ralrevio.connector.sim.SimSensor.crc16;
import static com.ralrevio.connector.sim.SimSensor.le;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet.DFUCP_OpCode;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the firmware side of a sensor of the connector's maker, which can't be had here. Over a
 * {@link SimSensor} it serves the firmware control point 0xE002 (device information, debug on and off, reboot)
 * and the firmware debug stream 0xE004, and flashes new firmware the way its platform does:
 * <ul>
 * <li>platform 2 keeps two firmware slots, A and B, and runs from one of them (its revision ends in .a or .b); a
 * new image comes over 0xE002 into the other slot: init with its load address, data blocks (start with address,
 * numbered data packets, end with length), end of transfer with the slots' checksums;</li>
 * <li>platform 3 reboots into its DFU bootloader on request, which serves the DFU control point 0x1531 and packet
 * characteristic 0x1532: start with the image size, init with the image's CRC, the image, validate, activate;</li>
 * <li>platform 0 is older firmware that answers no device information request.</li>
 * </ul>
 * It keeps the image it is sent, checks its addresses, sequence, size and CRC-16 (CCITT), and after the reboot runs
 * the new firmware, whose version it reads from the image (images start with their version, zero-terminated).
 * Op codes follow the connector's packets; answers are computed from the requests.
 */
public class SimFirmware {

    /** Where the slots of a platform 2 sensor start in its flash. */
    public static final int A_BASE = 0x1000, B_BASE = 0x9000;

    private static final int FIRMWARE_SERVICE = 0xEE01, CONTROL_POINT = 0xE002, DEBUG = 0xE004;
    private static final int DFU_SERVICE = 0x1530, DFU_CONTROL_POINT = 0x1531, DFU_PACKET = 0x1532;
    private static final int OK = 1, FAILED = 2, INIT_FAILED = 3, NOT_SUPPORTED = 5; // control point results
    private static final int DFU_RESPONSE = 0x10, DFU_INVALID_STATE = 2, DFU_CRC_ERROR = 5; // DFU answers

    private enum DfuStep { IDLE, SIZE, CRC, IMAGE }

    private final SimSensor.Kind kind;
    private final String name, address;
    private final int productId, platform;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final long poweredOn = SystemClock.uptimeMillis();
    private SimSensor sensor;
    private String version;
    private char slot;
    private boolean inRange = true, inDfu, toDfu, debugOn;

    // the image being received
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean imageOk, transferOk;
    private long base, blockBytes, size;
    private int sequence, crc;
    private DfuStep step = DfuStep.IDLE;

    /**
     * @param platform 0, 2 or 3 (see above)
     * @param revision the firmware it runs, with its slot (e.g. "1.0.0.a") on platform 2
     */
    public SimFirmware(SimSensor.Kind kind, String name, String address, int productId, int platform, String revision) {
        this.kind = kind;
        this.name = name;
        this.address = address;
        this.productId = productId;
        this.platform = platform;
        boolean slotted = revision.matches(".*\\.[ab]");
        this.version = slotted ? revision.substring(0, revision.length() - 2) : revision;
        this.slot = slotted ? revision.charAt(revision.length() - 1) : 0;
        boot(false);
    }

    /** The sensor of the firmware now running (a new one after each reboot). */
    public SimSensor sensor() {
        return sensor;
    }

    public String revision() {
        return slot == 0 ? version : version + "." + slot;
    }

    public boolean inDfuMode() {
        return inDfu;
    }

    /** The image last received, whole or not. */
    public byte[] received() {
        return image.toByteArray();
    }

    /** Out of range it drops its link and stays away, also after a reboot. */
    public SimFirmware setInRange(boolean inRange) {
        this.inRange = inRange;
        sensor.setInRange(inRange);
        return this;
    }

    /** Sends a debug line (its uptime and revision) on 0xE004 while debug output is on; false if not sent. */
    public boolean sendDebug() {
        String line = "up " + (SystemClock.uptimeMillis() - poweredOn) + " ms, firmware " + revision();
        return debugOn && sensor.send(sensor.add(FIRMWARE_SERVICE, DEBUG, PROPERTY_NOTIFY), line.getBytes(UTF_8));
    }

    /** The version an image carries at its start. */
    private static String versionOf(byte[] image) {
        int end = 0;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        return new String(image, 0, end, UTF_8);
    }

    /** Comes up again: a new link table for the firmware running or for the DFU bootloader. */
    private void boot(boolean dfu) {
        if (sensor != null) {
            sensor.setInRange(false);
        }
        inDfu = dfu;
        debugOn = false;
        sensor = new SimSensor(kind, name, address);
        if (dfu) {
            sensor.controlPoint(DFU_SERVICE, DFU_CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, this::dfuControl)
                    .controlPoint(DFU_SERVICE, DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE, this::dfuPacket);
        } else {
            sensor.setInfo(0x2A26, revision())
                    .controlPoint(FIRMWARE_SERVICE, CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, this::control)
                    .add(FIRMWARE_SERVICE, DEBUG, PROPERTY_NOTIFY);
        }
        sensor.setInRange(inRange);
    }

    private void rebootLater(boolean dfu) {
        air.post(() -> boot(dfu));
    }

    /** The new image becomes the firmware it runs, if it came whole. */
    private void install(char newSlot) {
        if (imageOk) {
            version = versionOf(image.toByteArray());
            slot = newSlot;
        }
        imageOk = false;
    }

    private char otherSlot() {
        return slot == 'a' ? 'b' : 'a';
    }

    private byte[] control(byte[] req) {
        FCP_OpCode op = FCP_OpCode.fromCode(req[0]);
        switch (op) {
        case READ_DEVICE_INFO:
            if (platform == 0) {
                return answer(op, NOT_SUPPORTED);
            }
            // product id (low, high), vendor, hardware version, model number (2), capabilities (2), platform
            return answer(op, OK, productId, productId >> 8, 1, 1, 0, 0, 0, 0, platform);
        case ENABLE_DEBUG:
        case DISABLE_DEBUG:
            debugOn = op == FCP_OpCode.ENABLE_DEBUG;
            return answer(op, OK);
        case GOTO_NORDIC_DFU_MODE:
            toDfu = platform == 3;
            return answer(op, toDfu ? OK : NOT_SUPPORTED);
        case REBOOT:
            if (platform == 2) {
                install(otherSlot());
            }
            rebootLater(toDfu);
            toDfu = false;
            return null;
        case INIT_DATA_TRANSFER: // load address, encrypted flag
            image.reset();
            base = le(req, 1, 4);
            transferOk = platform == 2 && base == (slot == 'a' ? B_BASE : A_BASE);
            imageOk = false;
            // on success: bootloader command version 2, encrypted images taken
            return transferOk ? answer(op, OK, 2, 1) : answer(op, INIT_FAILED);
        case DATA_BLOCK_START: // address
            transferOk &= le(req, 1, 4) == base + image.size();
            sequence = 0;
            blockBytes = 0;
            return new byte[] {FCP_OpCode.PACKET_RESPONSE.getCode()};
        case DATA_PACKET: // sequence, data
            transferOk &= (req[1] & 0xFF) == sequence++;
            image.write(req, 2, req.length - 2);
            blockBytes += req.length - 2;
            return new byte[] {FCP_OpCode.PACKET_RESPONSE.getCode()};
        case DATA_BLOCK_END: // length
            transferOk &= le(req, 1, 2) == blockBytes;
            return new byte[] {FCP_OpCode.PACKET_RESPONSE.getCode()};
        case END_TRANSFER: // checksums of slot A and B (bootloader command version 2)
            int checksum = (int) le(req, base == A_BASE ? 1 : 3, 2);
            imageOk = transferOk && image.size() > 0 && checksum == crc16(image.toByteArray());
            return answer(op, imageOk ? OK : FAILED);
        default:
            return answer(op, NOT_SUPPORTED);
        }
    }

    private byte[] dfuControl(byte[] req) {
        DFUCP_OpCode op = DFUCP_OpCode.fromCode(req[0]);
        switch (op) {
        case START_DFU: // answered once the image size has come on the packet characteristic
            image.reset();
            imageOk = false;
            step = DfuStep.SIZE;
            return null;
        case INIT_DFU_PARAMS: // answered once the CRC has come
            step = DfuStep.CRC;
            return null;
        case RECEIVE_FIRMWARE_IMAGE:
            if (size > 0 && image.size() == size) {
                return dfuAnswer(op, OK);
            }
            step = DfuStep.IMAGE;
            return null;
        case VALIDATE_FIRMWARE:
            imageOk = size > 0 && image.size() == size && crc16(image.toByteArray()) == crc;
            return dfuAnswer(op, imageOk ? OK : DFU_CRC_ERROR);
        case ACTIVATE_AND_RESET:
            install((char) 0);
            rebootLater(false);
            return null;
        case EXIT_DFU: // back to the firmware it ran
            imageOk = false;
            rebootLater(false);
            return null;
        default:
            return dfuAnswer(op, DFU_INVALID_STATE);
        }
    }

    private byte[] dfuPacket(byte[] data) {
        switch (step) {
        case SIZE:
            size = le(data, 0, 4);
            step = DfuStep.IDLE;
            sendDfu(dfuAnswer(DFUCP_OpCode.START_DFU, OK));
            break;
        case CRC:
            crc = (int) le(data, 0, 2);
            step = DfuStep.IDLE;
            sendDfu(dfuAnswer(DFUCP_OpCode.INIT_DFU_PARAMS, OK));
            break;
        case IMAGE:
            image.write(data, 0, data.length);
            if (image.size() >= size) {
                step = DfuStep.IDLE;
                sendDfu(dfuAnswer(DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE, image.size() == size ? OK : DFU_INVALID_STATE));
            }
            break;
        default:
            break;
        }
        return null;
    }

    private void sendDfu(byte[] answer) {
        air.post(() -> sensor.send(sensor.add(DFU_SERVICE, DFU_CONTROL_POINT, PROPERTY_NOTIFY), answer));
    }

    /** A control point answer: RESPONSE, the op code answered, the result, then the parameters. */
    private static byte[] answer(FCP_OpCode op, int result, int... params) {
        return SimSensor.answer(FCP_OpCode.RESPONSE.getCode(), op.getCode(), result, params);
    }

    private static byte[] dfuAnswer(DFUCP_OpCode op, int result) {
        return new byte[] {DFU_RESPONSE, op.getCode(), (byte) result};
    }
}

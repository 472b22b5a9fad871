package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.ralrevio.connector.sim.SimSensor.crc16;
import static com.ralrevio.connector.sim.SimSensor.le;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a Bluetooth LE display with buttons (a handlebar display), which can't be had here. It is a
 * {@link SimSensor} of kind DISPLAY with a display control point (0xE006 in 0xEE02) and a data transfer control
 * point (0xE007 in 0xEE03). It decodes each request as the display would and keeps what it is set to: the page,
 * backlight, colour inversion, date, date display options, auto page scroll delay, sleep on disconnect and the
 * sounds it is told to play. It takes a configuration as a transfer (hash, init with length and CRC, numbered
 * data packets that carry the hash and then the configuration, end with the CRC), checks the sequence, length,
 * CRC-16 (CCITT, 0xFFFF start) and MD5 hash, and holds the configuration only when all match; a hash request
 * matching the held configuration's hash is answered with success. Element updates change the text it shows.
 * Pressed buttons and page changes are sent as display state notifications. Answers: [1, op, code, values...]
 * on 0xE006, [1, op, code] and [2, sequence] on 0xE007, state [2, page, button mask] on 0xE006.
 */
public class SimDisplay {

    private static final int SUCCESS = 1, UNKNOWN_OPCODE = 2, NOT_SUPPORTED = 3; // display control answers
    private static final int FAILED = 2, NOT_KNOWN = 5, HASH_LENGTH = 16; // data transfer answers

    public final SimSensor sensor;
    private final BluetoothGattCharacteristic control, transfer;
    private final int[] versions;

    /** The held configuration (null if none), its hash, the version, name and page count from its header. */
    public byte[] config;
    private byte[] hash;
    public int configVersion, pageCount;
    public String configId;
    /** The text shown for each element, by page and element key. */
    public final Map<Integer, Map<Integer, String>> shown = new HashMap<>();

    public int page, greyout, backlightPercent = 50, autoPageScrollMs, buttons, transfers;
    public boolean colorInverted, sleepOnDisconnect;
    public Calendar date;
    /** Date format, time format, first day of the week, watch face style codes. */
    public final int[] dateOptions = new int[4];
    /** Each sound played: binary key, source. */
    public final List<int[]> sounds = new ArrayList<>();
    /** Takes requests but answers none, as a display whose firmware hangs. */
    public boolean mute;

    private int length, crc, sequence = -1;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** A display accepting those configuration versions. */
    public SimDisplay(String name, String address, int... versions) {
        this.versions = versions;
        sensor = new SimSensor(SimSensor.Kind.DISPLAY, name, address)
                .controlPoint(0xEE02, 0xE006, PROPERTY_NOTIFY | PROPERTY_WRITE, this::control)
                .controlPoint(0xEE03, 0xE007, PROPERTY_NOTIFY | PROPERTY_WRITE, this::transfer);
        control = sensor.add(0xEE02, 0xE006, 0);
        transfer = sensor.add(0xEE03, 0xE007, 0);
    }

    /** Presses (or releases) those buttons; the new state is sent. */
    public boolean press(boolean down, int... masks) {
        for (int mask : masks) {
            buttons = down ? buttons | mask : buttons & ~mask;
        }
        return sendState();
    }

    /** The rider turns the page on the display itself; the new state is sent. */
    public boolean showPage(int page) {
        this.page = page;
        return sendState();
    }

    private boolean sendState() {
        return sensor.send(control, new byte[] {2, (byte) page, (byte) buttons});
    }

    private byte[] control(byte[] rq) {
        if (mute) {
            return null;
        }
        int op = rq[0];
        switch (op) {
        case 0x03: // set page [page, greyout]
            if (config == null || u8(rq, 1) >= pageCount) {
                return answer(op, NOT_SUPPORTED);
            }
            page = u8(rq, 1);
            greyout = u8(rq, 2);
            return answer(op, SUCCESS, page);
        case 0x04:
            return answer(op, SUCCESS, page);
        case 0x05: // set backlight [percent]
            if (u8(rq, 1) > 100) {
                return answer(op, NOT_SUPPORTED);
            }
            backlightPercent = u8(rq, 1);
            return answer(op, SUCCESS, backlightPercent);
        case 0x06:
            return answer(op, SUCCESS, backlightPercent);
        case 0x07: // set colour inversion [0/1]
            colorInverted = rq[1] != 0;
            return answer(op, SUCCESS, colorInverted ? 1 : 0);
        case 0x08:
            return answer(op, SUCCESS, colorInverted ? 1 : 0);
        case 0x09: // set date [year LE16, month, day, hour, minute, second]
            date = new GregorianCalendar((int) le(rq, 1, 2), u8(rq, 3) - 1, u8(rq, 4), u8(rq, 5), u8(rq, 6), u8(rq, 7));
            return answer(op, SUCCESS);
        case 0x0A:
            if (date == null) {
                return answer(op, NOT_SUPPORTED);
            }
            int year = date.get(Calendar.YEAR);
            return answer(op, SUCCESS, year & 0xFF, year >> 8, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                    date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
        case 0x0B: // set date display options [date format, time format, first day, watch face]
            for (int i = 0; i < 4; i++) {
                dateOptions[i] = u8(rq, 1 + i);
            }
            return answer(op, SUCCESS, dateOptions);
        case 0x0C:
            return answer(op, SUCCESS, dateOptions);
        case 0x0D:
            return answer(op, SUCCESS, versions);
        case 0x0E: // auto page scroll [delay ms LE16]
            autoPageScrollMs = (int) le(rq, 1, 2);
            return answer(op, SUCCESS);
        case 0x0F: // sleep on disconnect [0/1]
            sleepOnDisconnect = rq[1] == 1;
            return answer(op, SUCCESS, rq[1]);
        case 0x10: // play sound [key, source, flags]
            sounds.add(new int[] {u8(rq, 1), u8(rq, 2)});
            return answer(op, SUCCESS, u8(rq, 1), u8(rq, 2));
        default:
            return answer(op, UNKNOWN_OPCODE);
        }
    }

    private byte[] transfer(byte[] rq) {
        if (mute) {
            return null;
        }
        int op = rq[0];
        switch (op) {
        case 3: // init [1, length LE16, CRC LE16, 2]
            length = (int) le(rq, 2, 2);
            crc = (int) le(rq, 4, 2);
            sequence = 0;
            received.reset();
            transfers++;
            return answer(op, SUCCESS);
        case 5: { // data [sequence, up to 18 bytes; the last one padded]
            if (sequence < 0 || u8(rq, 1) != sequence) {
                sequence = -1; // lost step: the transfer is dropped unanswered
                return null;
            }
            sequence = (sequence + 1) & 0xFF;
            received.write(rq, 2, Math.min(rq.length - 2, HASH_LENGTH + length - received.size()));
            return new byte[] {2, rq[1]};
        }
        case 7: { // end [CRC LE16]
            byte[] all = received.toByteArray();
            byte[] data = Arrays.copyOfRange(all, Math.min(HASH_LENGTH, all.length), all.length);
            boolean ok = sequence >= 0 && data.length == length && crc16(data) == crc
                    && le(rq, 1, 2) == crc && Arrays.equals(md5(data), Arrays.copyOf(all, HASH_LENGTH))
                    && header(data);
            sequence = -1;
            if (ok) {
                config = data;
                hash = md5(data);
                page = 0;
                shown.clear();
            }
            return answer(op, ok ? SUCCESS : FAILED);
        }
        case 10: { // hash [0 first / 1 next chunk, 16 bytes]
            boolean same = hash != null && rq.length >= 2 + HASH_LENGTH && rq[1] == 0
                    && Arrays.equals(hash, Arrays.copyOfRange(rq, 2, 2 + HASH_LENGTH));
            return answer(op, same ? SUCCESS : FAILED);
        }
        case 11: // element updates [page, count, {key, type, value}...]
            Map<Integer, String> texts = shown.computeIfAbsent(u8(rq, 1), p -> new HashMap<>());
            for (int i = 0, at = 3; i < u8(rq, 2); i++) {
                int key = u8(rq, at), type = u8(rq, at + 1);
                at += 2;
                if (type == 10) { // uint8
                    texts.put(key, String.valueOf(u8(rq, at++)));
                } else if (type == 11) { // whole and fraction
                    texts.put(key, u8(rq, at) + "." + u8(rq, at + 1));
                    at += 2;
                } else if (type == 0) { // length and text
                    texts.put(key, new String(rq, at + 1, u8(rq, at), UTF_8));
                    at += 1 + u8(rq, at);
                } else {
                    break; // a property it doesn't show
                }
            }
            return null;
        case 12: // delete the configuration
            config = null;
            hash = null;
            return null;
        default:
            return answer(op, NOT_KNOWN);
        }
    }

    /** Reads the configuration header: version, name, buttons, page count; false if this display can't take it. */
    private boolean header(byte[] data) {
        try {
            int version = u8(data, 0), nameLength = u8(data, 1), buttonCount = u8(data, 2 + nameLength);
            if (!(version == 1 ? takes(1) || takes(2) : takes(version))) { // versions 1 and 2 both start with 1
                return false;
            }
            configVersion = version;
            configId = new String(data, 2, nameLength, UTF_8);
            pageCount = u8(data, 3 + nameLength + buttonCount);
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    private boolean takes(int version) {
        return Arrays.stream(versions).anyMatch(v -> v == version);
    }

    private static byte[] answer(int op, int code, int... values) {
        return SimSensor.answer(1, op, code, values);
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}

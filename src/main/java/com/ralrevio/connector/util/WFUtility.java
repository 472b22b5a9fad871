/*
 * Static helpers for the Bluetooth LE code. They shorten standard 128-bit UUIDs to their 16-bit
 * prefix and rebuild them, find a GATT characteristic by that prefix, turn bytes into hex text and
 * back, and read little-endian and unsigned values out of signed Java bytes. They also do unit and
 * calorie arithmetic. No state is kept beyond the shared logger, so the methods can be called in
 * any order.
 */
package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.List;
import java.util.UUID;

public final class WFUtility {

    private static final Logger log = new Logger(WFUtility.class);

    /**
     * The float pair serves kilogramsToPounds and poundsToKilograms; METERS_PER_MILE also converts
     * speed in getCaloriesRunning.
     */
    public static final float KILOGRAMS_PER_POUND = 0.453592f;
    public static final float POUNDS_PER_KILOGRAM = 2.20462f;

    public static final double FEET_PER_METER = 3.2808399;
    public static final double METERS_PER_MILE = 1609.344;
    public static final double MILES_PER_KILOMETER = 0.621371192;
    public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;

    /**
     * Maps one lowercase hex digit to 0-15, so 'b' gives 11; uppercase letters and any other
     * character are logged and give 0 instead of throwing.
     */
    public static int toInt(char hexVal) {
        int hexint = 0;
        if (hexVal >= '0' && hexVal <= '9') {
            hexint = hexVal - '0';
        } else if (hexVal >= 'a' && hexVal <= 'f') {
            hexint = hexVal - 'a' + 10;
        } else {
            log.d("char to int logic is WRONG");
        }
        return hexint;
    }

    public static int getUuidPrefix(UUID uuid) {
        return getUuidPrefix(uuid.toString());
    }

    /**
     * Characters 4 to 7 of the canonical text are the 16-bit part of the base form
     * 0000XXXX-0000-1000-8000-00805f9b34fb, so "0000180d-..." gives 0x180D = 6157. Text shorter
     * than eight characters, or non-hex text there, throws.
     */
    public static int getUuidPrefix(String uuid) {
        String subString = uuid.substring(4, 8);
        int prefix = Integer.parseInt(subString, 16);
        return prefix;
    }

    public static String getUuidPrefixString(UUID uuid) {
        return getUuidPrefixString(uuid.toString());
    }

    public static String getUuidPrefixString(String uuid) {
        return uuid.substring(4, 8);
    }

    /**
     * Upper-case pairs separated by a space, with an extra space before bytes 8, 16 and so on;
     * nine bytes read "00 01 02 03 04 05 06 07  08". Null gives an empty string, and masking
     * prints -1 as FF.
     */
    public static String getHexString(byte[] data) {
        if (data == null) return "";

        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                stringbuffer.append(" ");
                if (i % 8 == 0) {
                    stringbuffer.append(" ");
                }
            }

            stringbuffer.append(String.format("%02X", data[i] & 0xff));
        }

        return stringbuffer.toString();
    }

    /**
     * Parses the prefix as hex, so "180d" builds 0000180d-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidFromPrefix(String prefix) {
        return uuidFromPrefix(Integer.parseInt(prefix, 16));
    }

    public static UUID uuidFromPrefix(int prefix) {
        String uuidString = toUuid128StringFormat(prefix);
        return UUID.fromString(uuidString);
    }

    /**
     * Null yields an empty array rather than null, so callers can loop without a check.
     */
    public static String[] parcelUuidsToStringArray(ParcelUuid[] arr) {
        if (arr == null) return new String[0];

        String[] retval = new String[arr.length];

        for (int i = 0; i < arr.length; i++) {
            retval[i] = arr[i].toString();
        }
        return retval;
    }

    public static String toUuid128StringFormat(int uuid16) {
        // 0000XXXX-0000-1000-8000-00805f9b34fb
        return "0000" + toUuid16StringFormat(uuid16) + "-0000-1000-8000-00805f9b34fb";
    }

    public static String toUuid16StringFormat(int uuid16) {
        // XXXX
        return Integer.toHexString(uuid16);
    }

    // Adds up the bits from endBitIndex on, each byte shifted by its distance from the first byte
    public static long getBitValue(byte[] data, int startBitIndex, int endBitIndex) {
        int fieldValue = 0;
        // The bytes used run from the one holding endBitIndex to the one holding startBitIndex,
        // rounded up. The value is little-endian: {0x34, 0x12} with start 16 and end 0 gives 0x34
        // + 0x1200 = 0x1234.
        int firstByteIndex = endBitIndex / 8;
        int lastByteIndex = startBitIndex / 8;
        if (startBitIndex % 8 != 0) {
            lastByteIndex += 1;
        }

        int byteIndex = firstByteIndex;
        int bitIndex = firstByteIndex * 8;
        for (; byteIndex < lastByteIndex; byteIndex++) {
            byte b = data[byteIndex];
            for (int i = 1; i < 256; i <<= 1) {
                // Bits below endBitIndex are dropped, but kept bits stay in place rather than
                // being shifted down: with end 4 the same bytes give 0x1230.
                if (bitIndex >= endBitIndex) {
                    fieldValue += (b & i) << ((byteIndex - firstByteIndex) * 8);
                }

                bitIndex++;
            }
        }

        return fieldValue;
    }

    public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(BluetoothGattService service, int prefix) {
        // The first characteristic whose prefix matches wins; null when none does.
        BluetoothGattCharacteristic retval = null;

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (isUUIDPrefixMatch(getUuidPrefixString(characteristic.getUuid().toString()), prefix)) {
                retval = characteristic;
                break;
            }
        }

        return retval;
    }

    /**
     * Reads the bytes as text of two-digit lowercase hex pairs and packs each pair into a short.
     * The bytes of "1a2f" give {26, 47}, and the input is expected to hold an even number of
     * digits.
     */
    public static short[] byteToShortArray(byte[] b) {
        String input = new String(b);

        char[] stringArr = input.toCharArray(); // String to char array
        short[] shortArr = new short[stringArr.length / 2]; // short array

        int s = 0;

        // Convert chars to short
        for (int i = 0; i < stringArr.length; i++, s++) {
            // The index is advanced again inside the expression, so each pass consumes a high
            // digit and then a low digit.
            shortArr[s] = (short) (hexCharToInt(stringArr[i]) * 16 + hexCharToInt(stringArr[++i]));
        }

        return shortArr;
    }

    private static int hexCharToInt(char hexVal) {
        int hexint = 0;
        if (hexVal >= '0' && hexVal <= '9') {
            hexint = hexVal - '0';
        } else if (hexVal >= 'a' && hexVal <= 'f') {
            hexint = hexVal - 'a' + 10;
        } else {
            log.d("char to int logic is WRONG");
        }
        return hexint;
    }

    // returns a short value at the offset, assume little endian short
    public static int getCharacteristicShort(BluetoothGattCharacteristic characteristic, int offset) {
        return getCharacteristicShort(characteristic, offset, 0);
    }

    // returns a short value at the offset, assume little endian short
    public static int getCharacteristicShort(BluetoothGattCharacteristic characteristic, int offset, int startIndex) {
        int value = 0;

        byte[] allBytes = characteristic.getValue();

        if (allBytes.length > offset + startIndex + 1) {
            //lsb byte first, then msb byte.
            value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, startIndex + offset);
        }
        return value;
    }

    /**
     * Compared without case against the lowercase hex of the number, so "180D" matches 0x180D.
     */
    public static boolean isUUIDPrefixMatch(String uuid16prefix, int prefix) {
        return uuid16prefix.equalsIgnoreCase(Integer.toHexString(prefix));
    }

    /**
     * The result is as long as the longer array. The loop runs over a only: where a is longer its
     * tail is copied as is, and where b is longer its extra bytes stay zero.
     */
    public static byte[] mergeByteArray(byte[] a, byte[] b) {
        byte[] retval = new byte[Math.max(a.length, b.length)];
        for(int i = 0; i < a.length; i++) {
            retval[i] = a[i];
            if (i + 1 <= b.length) {
                retval[i] |=  b[i];
            }
        }
        return retval;
    }

    public static String byteArrayToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder();
        for (byte b: bArray) {
            // mask with 0xFF so negative bytes are not sign-extended
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    ///-------------------------------------------------------------------------------------------------
    /// All assume little endian.
    public static short MAKE_USHORT(byte l, byte h) {
        // Masking l keeps a negative low byte from setting the high bits; l = 0x34 and h = 0x12
        // give 0x1234.
        return (short) ((((short) l & 0xff) | ((short) h << 8) & 0xff00));
    }

    public static int UBYTE(byte b) {
        return b & 0xff;
    }

    public static short UCHAR(byte c) {
        return (short) ((short) c & 0xff);
    }

    public static short UCHAR(short c) {
        return (short) (c & 0xff);
    }

    public static int UINT(byte i) {
        return i & 0xff;
    }

    public static long ULONG(byte i) {
        return i & 0xff;
    }

    public static long ULONG(int i) {
        // Reads the int as unsigned 32-bit, so -1 becomes 4294967295.
        return ((long) i) & 0xffffffffL;
    }

    public static int USHORT(byte s) {
        return s & 0xff;
    }

    public static int USHORT(int s) {
        return s & 0xffff;
    }

    public static int USHORT(short s) {
        return s & 0xffff;
    }

    public static byte USHORT_LSB(short us) {
        return (byte) (us & 0xff);
    }

    public static byte USHORT_MSB(short us) {
        return (byte) ((us >> 8) & 0xff);
    }
    /// --------------------------------------------------------------------------------------------------

    public static float getCaloriesCyclingFromPower(int seconds, float watts) {
        // joules divided by 1000
        return ((float) seconds * watts) / 1000.0f;
    }

    /**
     * Converts mph to m/s, adds a linear and a cubic speed term, and scales by minutes. At 20 mph
     * (8.94 m/s) this gives (31.37 + 184.46) / 69.78, about 3.09, so 60 seconds returns about
     * 3.09.
     */
    public static float getCaloriesCyclingFromSpeed(int seconds, float mph) {
        float metersPerSec = mph * 0.44704f; // conversion to m/s
        float kcalPerHr = ((metersPerSec * 3.509f) + (0.2581f * metersPerSec * metersPerSec * metersPerSec)) / 69.78f;

        return kcalPerHr * (seconds / 60.0f);
    }

    /**
     * Multiplies a per-minute, per-pound rate chosen by speed band by minutes and pounds. At 70 kg
     * (154 lb once cut to short), 3 m/s (about 6.71 mph, rate 0.079) and 600 s, it gives 0.079 ×
     * 10 × 154 ≈ 121.7.
     */
    public static double getCaloriesRunning(int seconds, short weightKg, float speed) {
        // adjust for weightLbs
        short weightLbs = (short) (weightKg * 2.20462262);

        // convert speed from m/s to m/hr to mph
        double mph = (float) (speed * 3600.0f / METERS_PER_MILE);

        float calPerMinPerPound;
        // Bands are half-open, and 4 to 10 mph share one rate; a NaN speed fails every test and
        // falls to the last branch, giving 0.
        if (mph < 2.0) {
            calPerMinPerPound = 0.01f;
        } else if (mph >= 2.0 && mph < 4.0) {
            calPerMinPerPound = 0.04f;
        } else if ((mph >= 4.0 && mph < 6.0) || (mph >= 6.0 && mph < 10.0)) {
            calPerMinPerPound = 0.079f;
        } else if (mph >= 10.0 && mph < 12.0) {
            calPerMinPerPound = 0.1f;
        } else if (mph >= 12.0) {
            calPerMinPerPound = 0.13f;
        } else {
            calPerMinPerPound = 0;
        }

        return calPerMinPerPound * (seconds / 60.0) * weightLbs;
    }

    public static float kilogramsToPounds(float kg) {
        return POUNDS_PER_KILOGRAM * kg;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers * MILES_PER_KILOMETER;
    }

    public static double metersToFeet(double meters) {
        return meters * FEET_PER_METER;
    }

    public static double metersToMiles(double meters) {
        // The factor is 1 / 1609.344, matching METERS_PER_MILE.
        return meters * 0.0006213711922373339;
    }

    public static float poundsToKilograms(float lbs) {
        return KILOGRAMS_PER_POUND * lbs;
    }

    public static String printBoolean(boolean rc) {
        return rc ? "true" : "false";
    }
}

/*
 * Wraps one Android GATT characteristic whose UUID maps to a known Type. The static create is the
 * entry point: it returns null for unknown or unparsable UUIDs, and otherwise snapshots the
 * current value into a Decoder and keeps only the descriptors that BTLEDescriptor.create accepts.
 * The wrapper then hands out command objects (read, write, indicate, notify) that point back to
 * it. It also offers typed views of the snapshot through one shared Decoder. Two instances are
 * equal when their raw characteristics report the same UUID, whatever their value or descriptors.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Wraps a BLE GATT characteristic together with its initial value and supported descriptors.
 */
public class BTLECharacteristic {

    private static final Logger log = new Logger("BTLECharacteristic");

    /**
     * Maps each supported characteristic to a numeric code that fromCode and fromUuid look up
     * through codeMap. No two entries below share a code, so every constant is reachable by its
     * code.
     */
    public enum Type {

        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),
        GENERIC_SERVICE_CHANGED(0x2A05),

        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        DEVICE_PNP_ID(0x2A50),

        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        LINKLOSS_ALERT_LEVEL(0x2A06),
        TX_POWER_LEVEL(0x2A07),

        THERMOMETER_MEASUREMENT(0x2A1C),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_SENSOR_LOCATION(0x2A5D),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xE004), // DEBUG characteristic

        WAHOO_CONNECTION_CONTROL_POINT(0xE009),

        DISPLAY_CONTROL_POINT(0xE006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

        DATA_TRANSFER_CONTROL_POINT(0xE007),

        SCALE_MEASUREMENT(0x2B01),

        SCALE_CONTROL_POINT(0xE003),

        TICKRX_CONTROL_POINT_LEGACY(0xE00C), TICKRX_CONTROL_POINT(0xE011), TICKRX_MOTION_ANALYSIS(0xE00D), TICKRX_MOTION_ANALYSIS_CUMULATIVE(
                0xE00E),

        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        /**
         * These two entries are built from full UUID strings, but the String constructor keeps
         * only characters 4 to 7 through codeFromUuid. So only those four hex digits identify
         * them, the same as for the int-coded entries.
         */
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"), NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47), SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48), NEW_ALERT(0x2A46), ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),

        LOCAL_TIME_INFORMATION(0x2A0F),

        ;

        /**
         * Filled once in enum order. If two entries ever shared a code, put would keep the later
         * one and the earlier could no longer be found by code.
         */
        private static final SparseArray<Type> codeMap = new SparseArray<Type>();
        static {
            for (Type type : Type.values()) {
                codeMap.put(type.getCode(), type);
            }
        }

        private final int code;

        private Type(int code) {
            this.code = code;
        }

        private Type(String code) {
            this.code = codeFromUuid(UUID.fromString(code));
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a code with no entry, which create treats as an unsupported
         * characteristic.
         */
        public static Type fromCode(int code) {
            return codeMap.get(code);
        }

        /**
         * Any UUID whose characters 4 to 7 match a known code resolves to that Type, even if the
         * rest of the UUID differs from the one the entry was declared with.
         */
        public static Type fromUuid(UUID uuid) {
            return fromCode(codeFromUuid(uuid));
        }
    };

    private final BluetoothGattCharacteristic rawCharacteristic;

    private final Type type;

    /**
     * A single Decoder instance over the value captured at construction. Later changes to the raw
     * characteristic's value are not seen here. Callers of decode() hold this same object, so the
     * getters below can change the state of a decoder someone else is reading.
     */
    private final Decoder decoder; // contains initial value

    private final Collection<BTLEDescriptor> descriptors;

    private BTLECharacteristic(BluetoothGattCharacteristic rawCharacteristic, Type type) {

        this.rawCharacteristic = rawCharacteristic;
        this.type = type;

        byte[] value = rawCharacteristic.getValue();

        // A null or zero-length value both become an empty byte array. A non-empty value is
        // copied, so the Decoder does not share the array the platform returned.
        if ((value != null) && (value.length > 0)) {
            this.decoder = new Decoder(Arrays.copyOf(value, value.length));
        } else {
            this.decoder = new Decoder(new byte[0]);
        }

        // Unrecognised descriptors are logged and dropped rather than failing construction. The
        // result is wrapped read-only, so getDescriptors callers cannot add or remove entries.
        Collection<BTLEDescriptor> newDescriptors = new ArrayList<BTLEDescriptor>();
        for (BluetoothGattDescriptor rawDescriptor : rawCharacteristic.getDescriptors()) {
            BTLEDescriptor descriptor = BTLEDescriptor.create(rawDescriptor);
            if (descriptor != null) {
                newDescriptors.add(descriptor);
            } else {
                log.w("construct Unsupported descriptor " + rawDescriptor.getUuid());
            }
        }
        descriptors = Collections.unmodifiableCollection(newDescriptors);
    }

    public boolean containsDescriptor(BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    public ReadCommand createRead() {
        return new ReadCommand(this);
    }

    /**
     * Returns null when the characteristic has no client configuration descriptor, so callers must
     * null-check before queueing the command.
     */
    public BTLECommand createSetIndicate(boolean enable) {
        BTLEDescriptor clientConfigDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);

        if (clientConfigDescriptor != null) {
            return new SetIndicationCommand(this, clientConfigDescriptor, enable);
        } else {
            log.e("queueSetIndicate client config descriptor nor found");
            return null;
        }
    }

    /**
     * Uses the same client configuration descriptor as createSetIndicate, and likewise returns
     * null when it is absent.
     */
    public BTLECommand createSetNotification(boolean enable) {
        BTLEDescriptor clientConfigDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);

        if (clientConfigDescriptor != null) {
            return new SetNotificationCommand(this, clientConfigDescriptor, enable);
        } else {
            log.e("createSetNotification client config descriptor nor found");
            return null;
        }
    }

    public BTLECommand createWrite(byte[] data, Packet.Type packetType) {
        return new WriteCommand(this, data, packetType);
    }

    /**
     * Compares only the UUID. Two wrappers with different values or descriptors but the same UUID
     * are equal, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECharacteristic other = (BTLECharacteristic) obj;
        if (getUuid() == null) {
            if (other.getUuid() != null)
                return false;
        } else if (!getUuid().equals(other.getUuid()))
            return false;
        return true;
    }

    /**
     * Returns the command and response bytes.
     */
    public byte[] getCommandResponseBytes() {
        return decoder.copyCmdRsp();
    }

    /**
     * Returns the descriptor matching the specified type.
     */
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
        for (BTLEDescriptor descritpor : descriptors) {
            if (descritpor.isType(type)) {
                return descritpor;
            }
        }
        return null;
    }

    public Collection<BTLEDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Returns the command byte.
     */
    public byte getOpCode() {
        return decoder.first();
    }

    public BluetoothGattCharacteristic getRawCharacteristic1() {
        return rawCharacteristic;
    }

    public Type getType() {
        return type;
    }

    public UUID getUuid() {
        return rawCharacteristic.getUuid();
    }

    /**
     * Returns a decoder for the characteristic's data.
     */
    public Decoder decode() {
        // Resets the shared decoder before handing it out, so each caller starts from the same
        // reset position.
        decoder.reset();
        return decoder;
    }

    /**
     * Returns the characteristic's data.
     */
    public byte[] getValue() {
        return decoder.data();
    }

    /**
     * Returns the characteristic's value in human readable form.
     */
    public String getValueHumanReadable() {
        return Convert.bytesToHexString(decoder.data());
    }

    /**
     * Returns the characteristic's value as a string.
     */
    public String getValueString() {
        return decoder.utf8();
    }

    /**
     * Returns the characteristic's value as a uint16.
     */
    public int getValueUint16() {
        // Resets first so the uint16 comes from the reset position, whatever an earlier decode()
        // caller consumed.
        decoder.reset();
        return decoder.uint16();
    }

    /**
     * Returns the characteristic's value as a uint8.
     */
    public int getValueUint8() {
        decoder.reset();
        return decoder.uint8();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    /**
     * Returns true if the characteristic is of the specified type.
     */
    public boolean isType(Type type) {
        return getType().equals(type);
    }

    /**
     * Returns true if the characteristic supports notifications.
     */
    public boolean supportsNotification() {
        // Only checks that a client configuration descriptor exists. It does not inspect the
        // notify or indicate property bits.
        return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
    }

    /**
     * Returns true if the characteristic properties allow a read.
     */
    public boolean supportsRead() {
        int ps = rawCharacteristic.getProperties();
        // Tests a single property bit. For example, properties 0x12 include PROPERTY_READ (0x02),
        // so the mask gives 0x02 and the method returns true.
        return (ps & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    @Override
    public String toString() {
        return type.toString();
    }

    /**
     * Returns null both for UUIDs with no Type and for any exception thrown while building. Since
     * type is never null in a built instance, isType and toString can dereference it directly.
     */
    public static BTLECharacteristic create(BluetoothGattCharacteristic rawCharacteristic) {
        try {
            Type type = Type.fromUuid(rawCharacteristic.getUuid());
            if (type != null) {
                return new BTLECharacteristic(rawCharacteristic, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final int codeFromUuid(UUID uuid) {
        // Takes characters 4 to 7 of the canonical lowercase UUID text. For
        // "00002a37-0000-1000-8000-00805f9b34fb" that is "2a37", parsed as hex to 0x2A37, which
        // fromCode maps to HEARTRATE_MEASUREMENT.
        String s = uuid.toString().substring(4, 8);
        return Integer.parseInt(s, 16);
    }

}

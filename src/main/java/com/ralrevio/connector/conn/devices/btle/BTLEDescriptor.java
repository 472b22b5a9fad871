/*
 * Wraps a GATT descriptor whose UUID maps to a known Type, capturing the owning characteristic at
 * construction. The static create parses characters 4 to 7 of the descriptor UUID as hex and looks
 * the result up in Type. It returns null when the lookup misses or anything throws, and
 * BTLECharacteristic uses that null to skip the descriptor. Equality and hashing combine the
 * owning characteristic UUID, the descriptor UUID and the type.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

/**
 * Represents a BTLE characteristic descriptor.
 */
public class BTLEDescriptor {

    /**
     * Each constant carries a numeric code. fromCode resolves a parsed UUID segment to one of
     * these, or null when none matches.
     */
    public enum Type {
        HRS(0x180D),
        NONE(0x0000),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
        CHARACTERISTIC_USER_DESCRIPTION(0x2901),
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),
        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),
        VALID_RANGE(0x2906),
        EXTERNAL_REPORT_REFERENCE(0x2907),
        REPORT_REFERENCE(0x2908),
        NUMBER_OF_DIGITS(0x2909),
        TRIGGER_SETTING(0x290A),

        ;

        /**
         * Built once from values(), keyed by code. There are no duplicate codes, so each constant
         * is reachable.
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

        public int getCode() {
            return code;
        }

        public static Type fromCode(int code) {
            return codeMap.get(code);
        }
    };

    /**
     * Creates a BTLE descriptor
     * 
     * @return null if the descriptor is not supported.
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor descriptor) {
        // Uses the same substring rule as BTLECharacteristic.codeFromUuid. A null descriptor, a
        // null UUID or non-hex characters throw, which the catch turns into a null return, the
        // same as an unknown code.
        try {
            final String uuidStr = descriptor.getUuid().toString();
            final String codeStr = uuidStr.substring(4, 8);
            final int code = Integer.parseInt(codeStr, 16);
            Type type = Type.fromCode(code);
            if (type != null) {
                return new BTLEDescriptor(descriptor, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private final BluetoothGattCharacteristic characteristic;

    private final BluetoothGattDescriptor rawDescriptor;

    private final Type type;

    private BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type) {
        this.rawDescriptor = rawDescriptor;
        // Stored so equals and hashCode can compare the owning characteristic's UUID without going
        // through the raw descriptor again.
        this.characteristic = rawDescriptor.getCharacteristic();
        this.type = type;
    }

    /**
     * Returns the raw Bluetooth descriptor.
     */
    public BluetoothGattDescriptor getRawDescriptor() {
        return rawDescriptor;
    }

    /**
     * Returns the descriptor's type.
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }

    /**
     * Returns true if this descriptor is of the specified type.
     */
    public boolean isType(Type type) {
        return this.type.equals(type);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes UUIDs rather than the platform objects, so two wrappers around different
        // descriptor instances with matching UUIDs and type hash alike, consistent with equals.
        result = prime * result + ((characteristic == null) ? 0 : characteristic.getUuid().hashCode());
        result = prime * result + ((rawDescriptor == null) ? 0 : rawDescriptor.getUuid().hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLEDescriptor other = (BTLEDescriptor) obj;
        if (characteristic == null) {
            if (other.characteristic != null)
                return false;
        } else if (!characteristic.getUuid().equals(other.characteristic.getUuid()))
            return false;
        if (rawDescriptor == null) {
            if (other.rawDescriptor != null)
                return false;
        } else if (!rawDescriptor.getUuid().equals(other.rawDescriptor.getUuid()))
            return false;
        // Enum constants are singletons, so reference comparison is enough here.
        if (type != other.type)
            return false;
        return true;
    }
}

/*
 * Maps GATT status codes and Bluetooth profile connection states to fixed names for log messages.
 * Both methods are static and package-private, keep no state, and switch on BluetoothGatt and
 * BluetoothProfile constants. Any code they do not name becomes a prefix plus its decimal number,
 * so the value still reaches the log.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Names GATT status codes and connection states for the log.
 */
class GattStatusFormatter {

    /**
     * A status with no name here, e.g. 133, gives "GATT_STATUS_133".
     */
    static String statusToString(int gattStatus) {
        // The returned names repeat the constant names, so a logged status can be searched for as
        // the constant itself.
        switch (gattStatus) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            // Matched by its literal value instead of by a BluetoothGatt constant.
            case 0x8D:
                return "GATT_ENCRYPTED_NO_MITM";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "GATT_STATUS_" + gattStatus;
        }
    }

    /**
     * A state with no name here gives "STATE_" and the number.
     */
    static String connectionStateToString(int newState) {
        // Works the same way as statusToString, for the four BluetoothProfile states. For example,
        // 2 gives "STATE_CONNECTED", because BluetoothProfile.STATE_CONNECTED is 2.
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            // Example: an unlisted state 7 gives "STATE_7".
            default:
                return "STATE_" + newState;
        }
    }

}

/*
 * Maps a GATT status int to a SensorConnectionError.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.HardwareConnectorEnums;

class GattStatusMapper {

    static HardwareConnectorEnums.SensorConnectionError toConnectionError(int btGattError) {
        // Any status other than GATT_FAILURE or 0x8D, success included, falls through to this
        // unknown-error default.
        HardwareConnectorEnums.SensorConnectionError sce = HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;

        switch (btGattError) {
            case android.bluetooth.BluetoothGatt.GATT_FAILURE:
                sce = HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
                break;
            case 0x8D:
                sce = HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
                break;
        }
        
        return sce;
    }
 
}

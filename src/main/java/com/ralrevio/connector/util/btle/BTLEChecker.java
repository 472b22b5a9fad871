/*
 * Reduces Bluetooth LE availability to one status, checking in order that an adapter exists, that
 * the device declares the LE feature, and that the adapter is on.
 */
package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTLEChecker {

    public enum BTLEStatus {
        BTLE_ENABLED,
        BTLE_NOT_ENABLED,
        BTLE_NOT_SUPPORTED,
        BT_NOT_SUPPORTED
    }

    public static BTLEStatus checkStatus(Context context) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return BTLEStatus.BT_NOT_SUPPORTED;
        }

        // This runs before isEnabled, so BTLE_NOT_ENABLED is only reported where LE is supported.
        boolean btleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!btleSupported) {
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }

        boolean enabled = bluetoothAdapter.isEnabled();

        if (!enabled) {
            return BTLEStatus.BTLE_NOT_ENABLED;
        }

        return BTLEStatus.BTLE_ENABLED;
    }
}

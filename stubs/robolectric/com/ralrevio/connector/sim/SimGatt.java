package com.ralrevio.connector.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the phone's Bluetooth stack on the app's side of a GATT connection, which Robolectric's shadow
 * leaves out: it keeps which characteristics the app has switched notifications on for with
 * setCharacteristicNotification, and {@link SimSensor#send} hands the app a notification only for those. Registered
 * for every run in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class SimGatt extends ShadowBluetoothGatt {

    /** Service and characteristic UUIDs: a characteristic as the stack knows it, whichever object the app holds. */
    private final Set<List<UUID>> notifying = new HashSet<>();

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        if (!super.setCharacteristicNotification(c, enable)) {
            return false;
        }
        if (enable) {
            notifying.add(key(c));
        } else {
            notifying.remove(key(c));
        }
        return true;
    }

    boolean isNotifying(BluetoothGattCharacteristic c) {
        return notifying.contains(key(c));
    }

    private static List<UUID> key(BluetoothGattCharacteristic c) {
        return List.of(c.getService().getUuid(), c.getUuid());
    }
}

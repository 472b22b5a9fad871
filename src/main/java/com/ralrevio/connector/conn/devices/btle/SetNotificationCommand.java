/*
 * A descriptor command whose enable or disable value sendNotification merges into the descriptor,
 * writes, and then uses to turn local characteristic notification on or off.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

/**
 * A BLE command to write a descriptor to enable/disable notifications.
 */
class SetNotificationCommand extends DescriptorCommand {

    private final String description;
    private final byte[] value;
    
    /**
     * true selects ENABLE_NOTIFICATION_VALUE, false DISABLE_NOTIFICATION_VALUE; sendNotification
     * reads at least two bytes of the chosen array.
     */
    public SetNotificationCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean value) {
        super(characteristic, descriptor);
        if (value) {
            this.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            this.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }
        // Built once with the boolean argument and returned by toString, so queue logs show it.
        description = "BTLECommandSetNotif [" + characteristic + " " + value + "]";
    }
    
    /**
     * Content comparison of value means an enable and a disable for the same descriptor are not
     * equal, so queueCommand keeps both rather than replacing one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetNotificationCommand other = (SetNotificationCommand) obj;
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_NOTIF;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(value);
        return result;
    }
    
    @Override
    public String toString() {
        return description;
    }
    
}

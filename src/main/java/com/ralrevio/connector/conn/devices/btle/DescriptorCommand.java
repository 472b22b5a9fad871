/*
 * Base for commands that target a descriptor of a characteristic; it holds the BTLEDescriptor that
 * markDescriptorCompleted compares against the in-flight command.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * A BLE command to write a BluetoothGattDescriptor.
 */
abstract class DescriptorCommand extends BTLECommand {
    
    private final BTLEDescriptor descriptor;
    
    public DescriptorCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor) {
        super(characteristic);
        this.descriptor = descriptor;
    }
    
    public BTLEDescriptor getDescriptor() {
        return descriptor;
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return descriptor.getRawDescriptor();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
        return result;
    }

    /**
     * Adds the descriptor and the exact runtime class to BTLECommand's equality, with two null
     * descriptors equal; hashCode folds in the same field so queue removal by equals stays
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DescriptorCommand other = (DescriptorCommand) obj;
        if (descriptor == null) {
            if (other.descriptor != null)
                return false;
        } else if (!descriptor.equals(other.descriptor))
            return false;
        return true;
    }
    
}

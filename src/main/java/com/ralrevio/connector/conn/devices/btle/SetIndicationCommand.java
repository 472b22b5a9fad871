/*
 * A descriptor command carrying the platform's enable-indication or disable value, which
 * sendIndication writes, merged with the descriptor's current bytes, without changing the
 * characteristic notification setting.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

/**
 * A BLE command to write a descriptor to enable/disable indications.
 */
class SetIndicationCommand extends DescriptorCommand {

    private final String description;
    private final byte[] value;
    
    /**
     * true selects ENABLE_INDICATION_VALUE; false selects DISABLE_NOTIFICATION_VALUE.
     */
    public SetIndicationCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean value) {
        super(characteristic, descriptor);
        if (value) {
            this.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            this.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }
        // Built once, with the boolean argument rather than the bytes.
        description = "BTLECommandSetIndic [" + characteristic + " " + value + "]";
    }
    
    /**
     * Values are compared by content, so enable and disable commands for the same descriptor
     * differ and can both wait in the queue.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetIndicationCommand other = (SetIndicationCommand) obj;
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_INDIC;
    }

    /**
     * Returns the stored platform array itself; sendIndication writes it as-is or merges it first.
     */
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

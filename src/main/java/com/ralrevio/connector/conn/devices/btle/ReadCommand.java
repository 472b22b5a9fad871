/*
 * Wraps a characteristic as a READ-type BTLECommand with a fixed log label.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * A BLE command to read a BluetoothGattCharacteristic.
 */
class ReadCommand extends BTLECommand {

    private final String label;

    public ReadCommand(BTLECharacteristic characteristic) {
        super(characteristic);
        // Built once here, so toString does no concatenation and shows the characteristic's text
        // as it was at construction.
        label = "BTLECommandRead [" + characteristic + "]";
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.READ;
    }

    @Override
    public String toString() {
        return label;
    }

}

/*
 * Wraps a characteristic's value as a trimmed serial number string, read once in the constructor
 * and fixed from then on.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Encapsulates the serial number string.
 */
public class SerialNumberPacket extends Packet {

    private final String serialNumber;

    public SerialNumberPacket(BTLECharacteristic characteristic) {
        super(Type.SerialNumberPacket);

        // trim() strips characters up to space, NUL padding included, from both ends.
        this.serialNumber = characteristic.getValueString().trim();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [serialNumber=" + serialNumber + "]";
    }

}

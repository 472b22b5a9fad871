/*
 * Holds the manufacturer name read from a characteristic as a string, trimmed at both ends when
 * the packet is built.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Encapsulates the manufacturer name string.
 */
public class ManufacturerNamePacket extends Packet {

    private final String manufacturerName;

    public ManufacturerNamePacket(BTLECharacteristic characteristic) {
        super(Type.ManufacturerNamePacket);

        // String.trim removes leading and trailing characters up to the space, including any zero
        // bytes that pad the value.
        this.manufacturerName = characteristic.getValueString().trim();
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
    }

}

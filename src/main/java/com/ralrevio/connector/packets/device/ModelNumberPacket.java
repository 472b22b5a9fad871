/*
 * Holds the model number read from a characteristic as a string, trimmed at both ends when the
 * packet is built.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Encapsulates the model number string.
 */
public class ModelNumberPacket extends Packet {

    private final String modelNumber;

    public ModelNumberPacket(BTLECharacteristic characteristic) {
        super(Type.ModelNumberPacket);

        // String.trim strips surrounding spaces and control characters, such as trailing zero-byte
        // padding.
        this.modelNumber = characteristic.getValueString().trim();
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
    }

}

/*
 * Holds the hardware revision string read from a characteristic, with the surrounding whitespace
 * trimmed when the packet is built.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Encapsulates the hardware revision string.
 */
public class HardwareRevisionPacket extends Packet {

    private final String hardwareRevision;

    public HardwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.HardwareRevisionPacket);

        // String.trim drops leading and trailing characters up to the space, so a value padded
        // with trailing zero bytes loses them.
        this.hardwareRevision = characteristic.getValueString().trim();
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [hardwareRevision=" + hardwareRevision + "]";
    }

}

/*
 * Wraps a characteristic's value as a trimmed software revision string, read once in the
 * constructor and never changed afterwards.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Encapsulates the software revision string.
 */
public class SoftwareRevisionPacket extends Packet {

    private final String softwareRevision;

    public SoftwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.SoftwareRevisionPacket);

        // trim() removes characters at or below space from both ends, so NUL padding does not
        // reach the revision.
        this.softwareRevision = characteristic.getValueString().trim();
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
    }

}

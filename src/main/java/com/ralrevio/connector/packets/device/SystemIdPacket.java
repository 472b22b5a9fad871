/*
 * Holds the system ID bytes read from a BLE characteristic, with its own copy kept so the array
 * can't be changed from outside.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Encapsulates the system ID bytes.
 */
public class SystemIdPacket extends Packet {

    private final byte[] systemId;

    public SystemIdPacket(BTLECharacteristic characteristic) {
        super(Type.SystemIdPacket);
        byte[] gSystemId = characteristic.getValue();
        // The bytes are copied here and again in getSystemId, so changes to the characteristic's
        // array or to a returned array don't alter the packet.
        systemId = Arrays.copyOf(gSystemId, gSystemId.length);
    }

    public byte[] getSystemId() {
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }
}

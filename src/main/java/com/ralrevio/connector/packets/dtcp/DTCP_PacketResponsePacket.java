/*
 * Holds the sequence number from a packet acknowledgement, decoded from the first payload byte by
 * Convert.decode1Byte; DTCP_Packet.create checks that the byte exists first.
 */
package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.util.Convert;

public class DTCP_PacketResponsePacket extends DTCP_Packet {

    private final int sequence;

    public DTCP_PacketResponsePacket(byte[] data) {
        super(Type.DTCP_PacketResponsePacket);

        sequence = Convert.decode1Byte(data[0]);
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "DTCP_PacketResponsePacket [sequence=" + sequence + "]";
    }

}

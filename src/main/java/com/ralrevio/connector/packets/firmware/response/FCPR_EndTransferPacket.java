package com.ralrevio.connector.packets.firmware.response;

/**
 * Answer to END_TRANSFER; only the response code is kept.
 */
public class FCPR_EndTransferPacket extends FCPR_Packet {

    public FCPR_EndTransferPacket(byte[] data) {
        super(Type.FCPR_EndTransferPacket, data);
    }

    @Override
    public String toString() {
        return "FCPR_EndTransferPacket [successfull()=" + successfull() + "]";
    }
}

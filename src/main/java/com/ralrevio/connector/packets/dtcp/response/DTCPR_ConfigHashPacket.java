/*
 * Reply to the config-hash request that keeps only the result code decoded by DTCPR_Packet.create;
 * the data argument is not stored.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

    public DTCPR_ConfigHashPacket(byte[] data, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_ConfigHashPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
    }

}

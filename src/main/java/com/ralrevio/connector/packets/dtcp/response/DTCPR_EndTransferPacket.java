/*
 * Reply to the end-transfer request carrying only its result code, and encodeRequest builds the
 * outgoing command.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    public DTCPR_EndTransferPacket(byte[] data, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_EndTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Three bytes: the opcode, then the count low byte first, so 300 gives 0x2C, 0x01. Counts
     * above 65535 lose their high bits.
     */
    public static byte[] encodeRequest(int packetCount) {
        return new byte[]{
                DTCP_OpCode.END_TRANSFER.getCode(),
                (byte) (packetCount >> 0),
                (byte) (packetCount >> 8)
        };
    }
}

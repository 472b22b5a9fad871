package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to EraseActivities. Only the response code matters, and the decoder is not read.
 */
public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

    public TXCPR_EraseActivitiesPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_EraseActivitiesPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }

    /**
     * Returns the bare opcode byte rather than an array.
     */
    public static byte encodeRequest() {
        return TXCP_OpCode.EraseActivities.getCode();
    }

}

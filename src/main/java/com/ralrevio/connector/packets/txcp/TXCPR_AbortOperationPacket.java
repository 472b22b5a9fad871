package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to AbortOperation. Only the response code matters, and the decoder is not read.
 */
public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

    public TXCPR_AbortOperationPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_AbortOperationPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }

    /**
     * Returns the bare opcode byte rather than an array.
     */
    public static byte encodeRequest() {
        return TXCP_OpCode.AbortOperation.getCode();
    }

}

package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to ResetAppConfig. Only the response code matters, and the decoder is not read.
 */
public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {

    public TXCPR_ResetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }
}

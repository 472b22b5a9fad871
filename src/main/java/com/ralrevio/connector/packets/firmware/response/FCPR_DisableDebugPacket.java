package com.ralrevio.connector.packets.firmware.response;

/**
 * Answer to DISABLE_DEBUG; only the response code is kept.
 */
public class FCPR_DisableDebugPacket extends FCPR_Packet {

    public FCPR_DisableDebugPacket(byte[] data) {
        super(Type.FCPR_DisableDebugPacket, data);
    }

    @Override
    public String toString() {
        return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
    }

    /**
     * The request is the single DISABLE_DEBUG op code byte.
     */
    public static byte encodeRequest() {
        return FCP_OpCode.DISABLE_DEBUG.getCode();
    }
}

package com.ralrevio.connector.packets.firmware.response;

/**
 * Answer to ENABLE_DEBUG; only the response code is kept.
 */
public class FCPR_EnableDebugPacket extends FCPR_Packet {

    public FCPR_EnableDebugPacket(byte[] data) {
        super(Type.FCPR_EnableDebugPacket, data);
    }

    @Override
    public String toString() {
        return "FCPR_EnableDebugPacket [successfull()=" + successfull() + "]";
    }

    /**
     * The request is the single ENABLE_DEBUG op code byte.
     */
    public static byte encodeRequest() {
        return FCP_OpCode.ENABLE_DEBUG.getCode();
    }
}

/*
 * Wraps the reply to the start-DFU request, reporting only success through the base class, and
 * encodeRequest returns the start-DFU opcode byte to send.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 * DFU StartDfuPacket
 */
public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

    public DFUCPR_StartDfuPacket(byte[] data) {
        super(Type.DFUCPR_StartDfuPacket, data);
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [successfull()=" + successfull() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_OpCode.START_DFU.getCode();
    }
}

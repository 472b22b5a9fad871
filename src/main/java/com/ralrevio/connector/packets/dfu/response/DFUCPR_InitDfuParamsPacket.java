/*
 * Wraps the device's reply to the init-DFU-params request, with the base class reading its result
 * code, and encodeRequest gives the single opcode byte to send for that request.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 * DFU InitDfuParamsPacket
 */
public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

    public DFUCPR_InitDfuParamsPacket(byte[] data) {
        super(Type.DFUCPR_InitDfuParamsPacket, data);
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [successfull()=" + successfull() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
    }
}

/*
 * Wraps the reply to the receive-firmware-image request, exposing only whether the device reported
 * success. encodeRequest returns the matching opcode byte for the outgoing request.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 * DFU Recieve firmware packet Response
 */
public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

    public DFUCPR_RecieveFirmwareImagePacket(byte[] data) {
        super(Type.DFUCPR_RecieveFirmwareImagePacket, data);
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [successfull()=" + successfull() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }

}

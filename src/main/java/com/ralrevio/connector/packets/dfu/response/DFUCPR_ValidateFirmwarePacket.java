/*
 * Wraps the reply to the validate-firmware request, so callers can check whether the device
 * reported success, and encodeRequest returns the validate-firmware opcode byte.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 * DFU Validate firmware packet
 */
public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

    public DFUCPR_ValidateFirmwarePacket(byte[] data) {
        super(Type.DFUCPR_ValidateFirmwarePacket, data);
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [successfull()=" + successfull() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
    }
}

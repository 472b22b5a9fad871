/*
 * The reply to set-crank-length carries only a result code. encodeRequest sends the opcode,
 * followed by the length in tenths of a millimetre, low byte first.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(CPMCPSR_RspCode rspCode) {
        super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int crankLengthMm) {
        // For example, 172 mm becomes 1720 ticks (0x06B8).
        int crankLength_ticks = WFUtility.USHORT(crankLengthMm * 10);
        // With 1720 ticks the frame is the opcode byte, then 0xB8, then 0x06.
        byte[] request = { CPMCPS_OpCode.SET_CRANK_LENGTH.getCode(), (byte) crankLength_ticks,
                (byte) (crankLength_ticks >> 8), };
        return request;
    }
}

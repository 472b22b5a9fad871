/*
 * Decodes the reply to a crank-length request and builds that request as a single opcode byte. On
 * success, the two bytes at the WF parameter offset (3) hold the length in tenths of a millimetre.
 * That value is divided by 10. On failure the length is -1.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.util.Convert;

public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final int crankLengthMm; // millimeters

    public CPMCPSR_GetCrankLengthPacket(CPMCPSR_RspCode rspCode, byte[] cpmcpw_response) {
        super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);
        if (success()) {
            int crankLength_ticks = Convert.decode2Bytes(cpmcpw_response[CPMCP_RESPONSE_WF_PARAMS_OFFSET],
                    cpmcpw_response[CPMCP_RESPONSE_WF_PARAMS_OFFSET + 1]);
            // Integer division truncates, e.g. 1725 ticks gives 172 mm.
            this.crankLengthMm = crankLength_ticks / 10;
        } else {
            this.crankLengthMm = -1;
        }
    }

    public int getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket [crankLengthMilliMeters=" + crankLengthMm + ", getRspCode()="
                + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {

        byte[] request = { CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode() };
        return request;
    }
}

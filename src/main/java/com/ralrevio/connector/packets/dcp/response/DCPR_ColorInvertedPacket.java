/*
 * Parses the display's colour inversion reply and builds the get and set requests; the set request
 * writes 1 or 0, the byte that isInverted later compares against.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

/**
 * Answer to SET_COLOR_INVERTED and GET_COLOR_INVERTED: byte 2 is 1 when the colours are inverted,
 * 0 when not.
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

    private final int inverted;

    public DCPR_ColorInvertedPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_ColorInvertedPacket, rspCode);

        if (successfull()) {
            // The byte is read only on success; a failed reply leaves 0, which isInverted reports
            // as not inverted.
            this.inverted = Convert.decode1Byte(payload[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.inverted = 0;
        }
    }

    public boolean isInverted() {
        // Only exactly 1 counts as inverted, so an unexpected byte such as 2 reads as false.
        return inverted == 1;
    }

    @Override
    public String toString() {
        return "DCPR_ColorInvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_COLOR_INVERTED.getCode() };
    }

    public static byte[] encodeSetRequest(boolean inverted) {
        return new byte[] { DCP_OpCode.SET_COLOR_INVERTED.getCode(), (byte) (inverted ? 1 : 0) };
    }
}

package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

/**
 * Answer to SET_BACKLIGHT and GET_BACKLIGHT. Both carry the current percent as one byte from
 * offset 2; a set echoes the value it applied.
 */
public class DCPR_BacklightPacket extends DCPR_Packet {

    private final int backlightPercent;

    public DCPR_BacklightPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_BacklightPacket, rspCode);

        if (successfull()) {
            this.backlightPercent = Decode.uint8(payload[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_BACKLIGHT.getCode() };
    }

    /**
     * The percent is sent as one byte.
     */
    public static byte[] encodeSetRequest(int percent) {
        return new byte[] { DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) percent };
    }
}

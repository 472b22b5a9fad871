package com.ralrevio.connector.packets.dcp.response;

/**
 * Answer to SET_AUTO_PAGE_SCROLL; only the response code is kept.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    public DCPR_AutoPageScrollPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The delay goes low byte first as a uint16, so 0x0102 ms is sent as 0x02 then 0x01.
     */
    public static byte[] encodeRequest(int delayMs) {
        return new byte[] { DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(), (byte) delayMs, (byte) (delayMs >> 8) };
    }
}

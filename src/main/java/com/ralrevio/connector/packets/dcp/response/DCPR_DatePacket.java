package com.ralrevio.connector.packets.dcp.response;

import java.util.Calendar;

/**
 * Answer to SET_DATE and GET_DATE. Only the response code is kept; nothing reads the date back.
 */
public class DCPR_DatePacket extends DCPR_Packet {

    public DCPR_DatePacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_DatePacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_DATE.getCode() };
    }

    /**
     * [op, year uint16 LE, month 1-12, day, hour 0-23, minute, second], in the calendar's own
     * time zone.
     */
    public static byte[] encodeSetRequest(Calendar date) {
        int year = date.get(Calendar.YEAR);
        return new byte[] {
                DCP_OpCode.SET_DATE.getCode(),
                (byte) year,
                (byte) (year >> 8),
                (byte) (date.get(Calendar.MONTH) + 1),
                (byte) date.get(Calendar.DAY_OF_MONTH),
                (byte) date.get(Calendar.HOUR_OF_DAY),
                (byte) date.get(Calendar.MINUTE),
                (byte) date.get(Calendar.SECOND) };
    }
}

/*
 * Holds the page index from a page get or set response and builds the request bytes for getting or
 * setting the page.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PageIndexPacket extends DCPR_Packet {

    private final int pageIndex;

    public DCPR_PageIndexPacket(byte[] payload, int offset, DCPR_RspCode rspCode) {
        super(Type.DCPR_PageIndexPacket, rspCode);
        if (successfull()) {
            this.pageIndex = Decode.uint8(payload[offset]);
        } else {
            // On a failed response the payload is not read past byte 1 and the index is left at 0.
            this.pageIndex = 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_PAGE.getCode() };
    }

    /**
     * Same bytes as the two-argument form with extra set to 0. Each int is cast to a byte, keeping
     * its low 8 bits, so a page index of 300 is sent as 44.
     */
    public static byte[] encodeSetRequest(int pageIndex) {
        return new byte[] { DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex, 0 };
    }

    public static byte[] encodeSetRequest(int pageIndex, int extra) {
        return new byte[] { DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex, (byte) extra };
    }
}

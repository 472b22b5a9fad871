/*
 * Holds the reply to the report-received-size request. The base class decodes the result code, and
 * this constructor decodes the four parameter bytes into the size the device reports.
 * encodeRequest goes the other way, packing a size for sending.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.util.Convert;

/**
 * DFU Report Received Size Packet
 */
public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    private final long reportedImageSize;

    public DFUCPR_ReportReceivedSizePacket(byte[] data) {
        super(Type.DFUCPR_ReportReceivedSizePacket, data);

        // Reads bytes 2 to 5, so data must hold at least six bytes; create checks this before
        // building the packet.
        reportedImageSize = Convert
                .decode4Bytes(data[DFUCP_RESPONSE_PARAMS_OFFSET + 0],
                        data[DFUCP_RESPONSE_PARAMS_OFFSET + 1],
                        data[DFUCP_RESPONSE_PARAMS_OFFSET + 2],
                        data[DFUCP_RESPONSE_PARAMS_OFFSET + 3]);
    }

    public long getReportedImageSize() {
        return reportedImageSize;
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + reportedImageSize + ", successfull()="
                + successfull() + "]";
    }

    /**
     * Packs the low 32 bits least significant byte first, with higher bits dropped. For example,
     * 70000 (0x11170) gives 0x70, 0x11, 0x01, 0x00.
     */
    public static byte[] encodeRequest(long imageSize) {
        return new byte[]{
                (byte) (imageSize >> 0),
                (byte) (imageSize >> 8),
                (byte) (imageSize >> 16),
                (byte) (imageSize >> 24),
        };
    }
}

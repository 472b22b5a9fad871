/*
 * Holds the received byte count reported by a DFU receipt notification, decoded from the first
 * four payload bytes.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {
    
    private final long reportedBytesReceived;

    public DFUCP_ReceiptNotificationPacket(byte[] payload) {
        super(Type.DFUCP_ReceiptNotificationPacket);
        // The four bytes are combined by Convert.decode4Bytes; a payload shorter than four bytes
        // throws ArrayIndexOutOfBoundsException here.
        this.reportedBytesReceived = Convert.decode4Bytes(payload[0],payload[1],payload[2],payload[3]);
    }
    
    public long getReportedBytesReceived() {
        return reportedBytesReceived;
    }

    @Override
    public String toString() {
        return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + reportedBytesReceived + "]";
    }

}

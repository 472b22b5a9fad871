/*
 * Holds the product ID from a DFU product ID reply, decoded from the first two payload bytes.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {
    
    private final int productId;

    public DFUCP_RequestProductIdPacket(byte[] payload) {
        super(Type.DFUCP_RequestProductIdPacket);
        
        // A payload shorter than two bytes throws ArrayIndexOutOfBoundsException here.
        this.productId = Convert.decode2Bytes(payload[0], payload[1]);
    }
    
    public int getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "DFUCP_RequestProductIdPacket [mProductId=" + productId + "]";
    }

}

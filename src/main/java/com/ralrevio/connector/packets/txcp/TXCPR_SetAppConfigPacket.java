package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to one part of a SetAppConfig sequence. The body is the uint8 part number.
 */
public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

    private final int part;

    public TXCPR_SetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);
        this.part = decoder.uint8();
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [" +
                "part=" + part +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    /**
     * Set the App specific configuration
     *
     * @param part     part of sequence. App Specific Configuration data must be sent in parts
     *                 of 1-16 bytes.
     * @param data     1-16 bytes of SetAppSpecific data
     * @return encoded request
     */
    public static byte[] encodeRequest(int part, byte[] data) {
        if (data.length < 1 || data.length > 16) {
            throw new IllegalArgumentException(TXCPR_SetAppConfigPacket.class.getSimpleName()
                    + ".encodeRequest() data must be between 1-16 bytes long (inclusive)");
        }

        // Opcode, part, then data, so requests are 3 to 18 bytes long. Unlike calibration, there
        // is no activity type byte, and data may be up to 16 bytes.
        byte[] request = new byte[1 + 1 + data.length];
        int i = 0;

        request[i++] = TXCP_OpCode.SetAppConfig.getCode();  // first uint8 is opcode
        // Only the low 8 bits of part are sent, so part 300 goes out as 44.
        request[i++] = (byte) part;
        for (byte b : data) { // remaining bytes the SetAppConfig data
            request[i++] = b;
        }

        return request;
    }

}

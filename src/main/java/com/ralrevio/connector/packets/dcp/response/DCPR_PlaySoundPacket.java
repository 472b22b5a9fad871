/*
 * Holds the binary key and source echoed in a play-sound response and builds the four-byte
 * play-sound request.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

/**
 * DCP PlaySound.
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {

    private final int binaryKey;
    private final int source;

    public DCPR_PlaySoundPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_PlaySoundPacket, rspCode);

        // Parameters sit at bytes 2 and 3, after the op code and response code; on failure neither
        // is read and both stay 0.
        if (successfull()) {
            this.binaryKey = Decode.uint8(payload[2]);
            this.source = Decode.uint8(payload[3]);
        } else {
            this.binaryKey = 0;
            this.source = 0;
        }
    }

    public int getBinaryKey() {
        return binaryKey;
    }

    public int getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The request carries op code, key, source and flash, each int cut to its low 8 bits; the
     * response decodes no flash value.
     */
    public static byte[] encodeRequest(int binaryKey, int source, int flash) {
        return new byte[] { DCP_OpCode.PLAY_SOUND.getCode(), (byte) binaryKey, (byte) source,(byte) flash };
    }

}

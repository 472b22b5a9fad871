package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

import java.util.Arrays;

/**
 * Answer to GET_CONFIG_VERSIONS: every byte from offset 2 on is one configuration version the
 * display accepts.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

    private final int[] versions;

    public DCPR_ConfigVersionsPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_ConfigVersionsPacket, rspCode);

        // A failed answer gives an empty array rather than null.
        if (successfull()) {
            this.versions = new int[payload.length - RESPONSE_PARAMS_OFFSET];
            for (int i = 0; i < versions.length; i++) {
                versions[i] = Decode.uint8(payload[RESPONSE_PARAMS_OFFSET + i]);
            }
        } else {
            this.versions = new int[0];
        }
    }

    public int[] getVersions() {
        return versions;
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        return new byte[] { DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
    }
}

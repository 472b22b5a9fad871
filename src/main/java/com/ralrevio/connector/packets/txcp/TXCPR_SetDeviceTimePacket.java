/*
 * Builds the set-device-time request and models its reply, which carries only the response code;
 * the constructor reads nothing from the decoder.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

    public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }

    public static byte[] encodeRequest(TimeInstant snapshotTimeUTC) {
        // Integer division by 1000 drops any sub-second part of the encoded time.
        long secs = Time_20000102.encode(snapshotTimeUTC) / 1000L;

        byte[] rv = new byte[10];
        rv[0] = TXCP_OpCode.SetDeviceTime.getCode();
        // Seconds go out least significant byte first in indexes 1 to 4, e.g. 0x12345678 gives
        // 0x78, 0x56, 0x34, 0x12, while indexes 5 to 9 stay zero.
        rv[1] = (byte) secs;
        rv[2] = (byte) (secs >> 8);
        rv[3] = (byte) (secs >> 16);
        rv[4] = (byte) (secs >> 24);

        return rv;
    }

}

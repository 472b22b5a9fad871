/*
 * Holds the device's reply to a set-activity-type request and encodes that request. The reply
 * carries one unsigned byte after the response code, mapped to an ActivityType. encodeRequest
 * writes opcode 0x0C, then the type code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

    private final ActivityType activityType;

    public TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);
        this.activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [" +
                "activityType=" + activityType +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    public static byte[] encodeRequest(ActivityType activityType) {
        // The request is two bytes only, and the type code is cast to a byte, so a code above 255
        // would keep just its low eight bits.
        return new byte[]{
                (byte) TXCP_OpCode.SetActivityType.getCode(),
                (byte) activityType.getCode()
        };
    }

}

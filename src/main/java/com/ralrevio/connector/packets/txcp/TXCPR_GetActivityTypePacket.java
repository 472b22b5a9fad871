/*
 * Sends the single op code byte that asks for the current activity type, and decodes the type from
 * the reply.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {

	public static byte encodeRequest() {
		return TXCP_OpCode.GetActivityType.getCode();
	}
	
	private final ActivityType activityType;

	public TXCPR_GetActivityTypePacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetActivityTypePacket, code);

		// Unlike most replies, the type byte is read whatever the response code is.
		activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityTypePacket [activityType=" + activityType + ", getRspCode()=" + getRspCode() + "]";
	}
}

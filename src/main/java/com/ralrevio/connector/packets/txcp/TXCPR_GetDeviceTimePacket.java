/*
 * Asks for the device clock and decodes the reply: one uint32 count of seconds, which is converted
 * to a TimeInstant.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

	public static byte encodeRequest() {
		return TXCP_OpCode.GetDeviceTime.getCode();
	}
	
	private final TimeInstant deviceTime;

	public TXCPR_GetDeviceTimePacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetDeviceTimePacket, code);

		if (success()) {
			// The seconds are scaled to milliseconds before decoding, as in the other time fields;
			// on failure deviceTime stays null.
			deviceTime = Time_20000102.decode(1000L * decoder.uint32());
		} else {
			deviceTime = null;
		}
	}

	public TimeInstant getDeviceTime() {
		return deviceTime;
	}

	@Override
	public String toString() {
		return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
	}
}

/*
 * Asks for the current summary and decodes it, if the device returns one. A successful reply is a
 * control byte, optionally followed by a start time, a period, one unused byte and an activity
 * type.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

	public static byte encodeRequest() {
		return TXCP_OpCode.GetCurrentSummary.getCode();
	}

	private final TXCP_Summary summary;

	public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetCurrentSummaryPacket, code);

		if (success()) {
			// The control byte is read only to move past it; its value is not used.
			decoder.uint8(); // Control

			// A success reply holding only the control byte means there is no current summary, so
			// summary stays null.
			if (decoder.remaining() > 0) {
				TimeInstant startTime = Time_20000102.decode(1000L * decoder.uint32());
				// This uint24 value is passed to TimePeriod.fromSeconds as the summary's period,
				// not as a point in time.
				int startTimeSec = decoder.uint24();
				decoder.uint8(); // skipped byte
				ActivityType activityType = ActivityType.fromCodeOrThrow(decoder.uint8());

				// The fields this reply does not carry are filled with null, -1 and false.
				summary = new TXCP_Summary(activityType, startTime, TimePeriod.fromSeconds(startTimeSec), null, -1, false);
			} else {
				summary = null;
			}
		} else {
			summary = null;
		}
	}

	public TXCP_Summary getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		return "TXCPR_GetCurrentSummaryPacket [summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
	}

}

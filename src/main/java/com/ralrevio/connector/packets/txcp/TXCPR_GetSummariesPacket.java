/*
 * Asks for the stored summaries and decodes the reply, which on success gives a format byte and a
 * uint16 count of summaries.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

	public static byte encodeRequest() {
		return TXCP_OpCode.GetSummaries.getCode();
	}

	private final int format;
	private final int summaryCount;

	public TXCPR_GetSummariesPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetSummariesPacket, code);

		if (success()) {
			format = decoder.uint8();
			summaryCount = decoder.uint16();
		} else {
			// Both values are -1 when the request failed, because nothing was read for them.
			format = -1;
			summaryCount = -1;
		}
	}

	public int getFormat() {
		return format;
	}

	public int getSummaryCount() {
		return summaryCount;
	}

	@Override
	public String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + getRspCode() + "]";
	}

}

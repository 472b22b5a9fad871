/*
 * Requests an activity by its start time and decodes the reply. The start time is always echoed
 * back; the format and size are read only when the response code is success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {

	public static byte[] encodeRequest(ActivityDownload.ActivitySummary activitySummary) {
		// Time_20000102 works in milliseconds, so the value is divided by 1000 to get seconds. It
		// is then written as four bytes, low byte first: 0x01020304 is sent as 04 03 02 01.
		long dumpCal = Time_20000102.encode(activitySummary.getStartTime());
		long dumpSec = (dumpCal / 1000);
		return new byte[] { 
				TXCP_OpCode.GetActivity.getCode(),
				(byte) dumpSec,
				(byte) (dumpSec >> 8),
				(byte) (dumpSec >> 16),
				(byte) (dumpSec >> 24) 
				};
	}

	private final TimeInstant startTime;
	private final int format;
	private final long size;

	public TXCPR_GetActivityPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetActivityPacket, code);

		// This mirrors encodeRequest: the echoed time is in seconds and is scaled back to
		// milliseconds before decoding.
		startTime = Time_20000102.decode(1000L * decoder.uint32());
		if (success()) {
			format = decoder.uint8();
			size = decoder.uint32();
		} else {
			// -1 in both fields marks a failed request, since nothing was read for them.
			format = -1;
			size = -1;
		}
	}

	public TimeInstant getStartTime() {
		return startTime;
	}
	
	public int getFormat() {
		return format;
	}
	
	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size + ", getRspCode()=" + getRspCode() + "]";
	}

}

/*
 * Builds the three-byte request for one part of an activity's calibration and decodes the
 * response. The response echoes the activity type and part number; only when it reports success
 * are the remaining bytes kept as the calibration data.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

	public static byte[] encodeRequest(ActivityType activityType, int part) {
		// The layout is op code, activity type code, then part cut to its low byte, so a part of
		// 258 is sent as 2.
		return new byte[] { 
				TXCP_OpCode.GetActivityCalibration.getCode(),
				activityType.getCode(),
				(byte) part
		};
	}

	private final ActivityType activityType;
	private final byte[] data;
	private final int part;

	public TXCPR_GetActivityCalibrationPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetActivityCalibrationPacket, code);

		// The activity type and part are read before the response code is checked, so they are
		// present even on failure.
		activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
		part = decoder.uint8();
		// On failure data stays null; on success it holds every byte left in the frame, which may
		// be an empty array.
		if (success()) {
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}
	
	public ActivityType getActivityType() {
		return activityType;
	}

	public int getPart() {
		return part;
	}

	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetActivityCalibrationPacket [activityType=" + activityType + ", part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}
}

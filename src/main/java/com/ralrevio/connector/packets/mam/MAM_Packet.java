package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Motion analysis measurement, laid out like TXMAC_Packet: a flags byte, the activity type byte,
 * then the fields its bits announce in bit order, then the activity's own record.
 * <ul>
 * <li>bit 0: last motion event time (uint16, 1/1024 s) and motion count (uint8)</li>
 * <li>bit 1: tap detect event counter (uint8)</li>
 * </ul>
 * RUNNING is followed by a MAM_RunningInfo record, CYCLING and INDOOR_CYCLING by a MAM_CyclingInfo
 * record; any other type carries none.
 */
public class MAM_Packet extends Packet {

	private final ActivityType activityType;

	private final boolean motionCountInfoFlag;
	private final int lastMotionEventTime;
	private final int motionCount;

	private final boolean tapDetectEventCounterFlag;
	private final int tapDetectEventCounter;

	private final MAM_ActivityInfo activityInfo;

	public MAM_Packet(Decoder decoder) {
		super(Packet.Type.MAM_Packet);

		final int flags = decoder.uint8();
		// An unknown code gives null, which matches no activity and carries no record.
		activityType = ActivityType.fromCode(decoder.uint8());

		motionCountInfoFlag = (flags & 0x01) > 0;
		if (motionCountInfoFlag) {
			lastMotionEventTime = decoder.uint16();
			motionCount = decoder.uint8();
		} else {
			lastMotionEventTime = 0;
			motionCount = 0;
		}

		tapDetectEventCounterFlag = (flags & 0x02) > 0;
		if (tapDetectEventCounterFlag) {
			tapDetectEventCounter = decoder.uint8();
		} else {
			tapDetectEventCounter = 0;
		}

		if (activityType == ActivityType.RUNNING) {
			activityInfo = new MAM_RunningInfo(activityType, decoder);
		} else if (activityType == ActivityType.CYCLING || activityType == ActivityType.INDOOR_CYCLING) {
			activityInfo = new MAM_CyclingInfo(activityType, decoder);
		} else {
			activityInfo = null;
		}
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public MAM_ActivityInfo getActivityInfo() {
		return activityInfo;
	}

	public boolean hasMotionCountInfo() {
		return motionCountInfoFlag;
	}

	public int getMotionCount() {
		return motionCount;
	}

	/**
	 * @return time of the last motion event in 1/1024 s, or 0 if not present
	 */
	public int getLastMotionEventTime() {
		return lastMotionEventTime;
	}

	public boolean hasTapDetectEventCounter() {
		return tapDetectEventCounterFlag;
	}

	/**
	 * @return the 8-bit rolling tap counter, or 0 if not present
	 */
	public int getTapDetectEventCounter() {
		return tapDetectEventCounter;
	}

	@Override
	public String toString() {
		return "MAM_Packet [activityType=" + activityType + ", motionCount=" + motionCount + ", lastMotionEventTime="
				+ lastMotionEventTime + ", hasMotionCountInfo=" + motionCountInfoFlag + ", tapDetectEventCounter="
				+ tapDetectEventCounter + ", hasTapDetectEventCounter=" + tapDetectEventCounterFlag + ", activityInfo="
				+ activityInfo + "]";
	}
}

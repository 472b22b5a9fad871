/*
 * Decodes a running activity-info record from a Decoder. It reads one control byte whose bits say
 * which optional fields follow, then reads only those fields in a fixed order. Fields that are
 * absent are set to -1. Callers can check presence with the has* methods or test for the -1 value.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_RunningInfo extends MAM_ActivityInfo {

	private final boolean cumulativeJerkFlag;
	private final boolean groundContactTimeFlag;
	private final boolean verticalOscillationFlag;

	private final boolean runningFlag;

	private final int cumulativeSquaredJerkX;
	private final int cumulativeSquaredJerkY;
	private final int cumulativeSquaredJerkZ;
	private final int cumulativeGroundContactTimeMs;
	private final int cumulativeVerticalOscillationMm;

	public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		// Bit layout: 0x01 means the three jerk values follow, 0x02 means ground contact time
		// follows, 0x04 means vertical oscillation follows, and 0x80 is the running state. Bits
		// 0x08 to 0x40 are ignored. Example: 0x83 means running, with jerk and ground contact
		// present and vertical oscillation absent, so 3×3 + 2 = 11 payload bytes are read.
		final int controlFlagsCode = decoder.uint8();

		cumulativeJerkFlag = (controlFlagsCode & 0x01) > 0;
		groundContactTimeFlag = (controlFlagsCode & 0x02) > 0;
		verticalOscillationFlag = (controlFlagsCode & 0x04) > 0;

		// The running bit only carries state: no payload bytes are read for it.
		runningFlag = (controlFlagsCode & 0x80) > 0;

		// The reads must stay in this order (jerk, then ground contact, then oscillation), because
		// each field is consumed straight after the previous one; reordering the checks would
		// misread every later field.
		if (cumulativeJerkFlag) {
			cumulativeSquaredJerkX = decoder.uint24();
			cumulativeSquaredJerkY = decoder.uint24();
			cumulativeSquaredJerkZ = decoder.uint24();
		} else {
			// -1 marks a missing value for all three axes together, since one flag controls all of
			// them.
			cumulativeSquaredJerkX = -1;
			cumulativeSquaredJerkY = -1;
			cumulativeSquaredJerkZ = -1;
		}

		if (groundContactTimeFlag) {
			cumulativeGroundContactTimeMs = decoder.uint16();
		} else {
			cumulativeGroundContactTimeMs = -1;
		}

		if (verticalOscillationFlag) {
			cumulativeVerticalOscillationMm = decoder.uint16();
		} else {
			cumulativeVerticalOscillationMm = -1;
		}
	}

	public boolean hasCumulativeJerk() {
		return cumulativeJerkFlag;
	}

	/**
	 * Reports whether ground contact time was present in the record; when false, the getter
	 * returns -1.
	 */
	public boolean hasCumulativeGroundContactTimeMs() {
		return groundContactTimeFlag;
	}
	
	public boolean hasCumulativeVerticalOscillation() {
		return verticalOscillationFlag;
	}

	public boolean isRunning() {
		return runningFlag;
	}

	/**
	 * @return cumulative squared jerk - x axis (G^2) or -1 if not supported
	 */
	public int getCumulativeSquaredJerkX() {
		return cumulativeSquaredJerkX;
	}

	/**
	 * @return cumulative squared jerk - y axis (G^2) or -1 if not supported
	 */
	public int getCumulativeSquaredJerkY() {
		return cumulativeSquaredJerkY;
	}

	/**
	 * @return cumulative squared jerk - z axis (G^2) or -1 if not supported
	 */
	public int getCumulativeSquaredJerkZ() {
		return cumulativeSquaredJerkZ;
	}

	/**
	 * @return cumulative ground contact time (ms) or -1 if not supported
	 */
	public int getCumulativeGroundContactTimeMs() {
		return cumulativeGroundContactTimeMs;
	}

	/**
	 * @return cumulative vertical oscillation (mm) or -1 if not supported
	 */
	public int getCumulativeVerticalOscillationMm() {
		return cumulativeVerticalOscillationMm;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The presence flags are not printed here, so absent fields appear as -1.
		return "MAM_RunningInfo [isRunning=" + runningFlag + ", cumulativeSquaredJerkX=" + cumulativeSquaredJerkX + ", cumulativeSquaredJerkY=" + cumulativeSquaredJerkY
				+ ", cumulativeSquaredJerkZ=" + cumulativeSquaredJerkZ + ", cumulativeGroundContactTimeMs=" + cumulativeGroundContactTimeMs + ", cumulativeVerticalOscillationMm="
				+ cumulativeVerticalOscillationMm + "]";
	}

}

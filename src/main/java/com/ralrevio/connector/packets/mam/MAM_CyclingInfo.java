package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion;

/**
 * Cycling motion record: a flags byte, followed only by the fields its bits announce, in bit
 * order.
 */
public class MAM_CyclingInfo extends MAM_ActivityInfo {

	private final boolean trunkAngleFlag;
	private final boolean riderPositionFlag;
	private final boolean sittingTimeFlag;
	private final boolean standingTimeFlag;

	private final int instantaneousTrunkAngleDeg;
	private final CycleMotion.RiderPosition instantaneousRiderPosition;
	private final int cumulativeSittingTimeSec;
	private final int cumulativeStandingTimeSec;

	public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		// Bit 0 is trunk angle, bit 1 rider position, bit 2 sitting time and bit 3 standing time.
		// Higher bits are ignored here.
		final int controlFlagsCode = decoder.uint8();

		trunkAngleFlag = (controlFlagsCode & 0x01) > 0;
		riderPositionFlag = (controlFlagsCode & 0x02) > 0;
		sittingTimeFlag = (controlFlagsCode & 0x04) > 0;
		standingTimeFlag = (controlFlagsCode & 0x08) > 0;

		// Fields must be read in this order, because reading an absent field would shift every
		// later one. For example, flags 0x05 reads a 16-bit angle and then an 8-bit sitting time.
		if (trunkAngleFlag) {
			instantaneousTrunkAngleDeg = decoder.uint16();
		} else {
			instantaneousTrunkAngleDeg = 0;
		}

		if (riderPositionFlag) {
			instantaneousRiderPosition = CycleMotion.RiderPosition.fromCode(decoder.uint8());
		} else {
			// Absent fields default to 0 or NOT_AVAILABLE. Use the has* methods to tell an absent
			// field from a real zero.
			instantaneousRiderPosition = CycleMotion.RiderPosition.NOT_AVAILABLE;
		}
		
		if (sittingTimeFlag) {
			cumulativeSittingTimeSec = decoder.uint8();
		}
		else{	
			cumulativeSittingTimeSec = 0;
		}
		
		if (standingTimeFlag) {
			cumulativeStandingTimeSec = decoder.uint8();
		}		
		else{	
			cumulativeStandingTimeSec = 0;
		}
	}

	/**
	 * @return elapsed time sitting since the beginning of the current body position detection event (sec) or 0
	 *         if not supported
	 */
	public int getCumulativeSittingTimeSec() {
		return cumulativeSittingTimeSec;
	}

	/**
	 * @return elapsed time since the beginning of the current body position detection event (sec) or 0 if not
	 *         supported
	 */
	public int getCumulativeStandingTimeSec() {
		return cumulativeStandingTimeSec;
	}

	/**
	 * @return rider position or NOT_AVAILABLE if not supported
	 */
	public CycleMotion.RiderPosition getInstantaneousRiderPosition() {
		return instantaneousRiderPosition;
	}

	/**
	 * @return trunk pitch angle (degrees) or 0 if not supported
	 */
	public int getInstantaneousTrunkAngleDeg() {
		return instantaneousTrunkAngleDeg;
	}

	public boolean hasCumulativeSittingTime() {
		return sittingTimeFlag;
	}

	public boolean hasCumulativeStandingTime() {
		return standingTimeFlag;
	}

	public boolean hasInstantaneousRiderPosition() {
		return riderPositionFlag;
	}

	public boolean hasInstantaneousTrunkAngle() {
		return trunkAngleFlag;
	}
}

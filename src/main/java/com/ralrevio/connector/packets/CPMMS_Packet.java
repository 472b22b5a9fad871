/*
 * Decodes a bike power measurement payload into instantaneous power plus optional fields, or
 * builds one from a reception time and power and then adds fields through chained setters. A
 * 16-bit flags word says which optional fields follow; the constructor reads them in a fixed
 * order, advancing pos past each, and clears the presence flag and value of any field that is
 * unflagged or too short. Every optional field and its presence flag live in one PacketState
 * object whose monitor guards all getters and setters. Instantaneous power is a final field read
 * without locking. Crank ticks run at 1024 per second and wheel ticks at 2048.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPMMS_Packet is the standard BTLE Bike Power Measurement packet.
 * 
 */
public class CPMMS_Packet extends CPMM_Packet {

	/**
	 * All synchronizable members in lock object.
	 */
	private static class PacketState {

		boolean hasPedalPowerBalance;
		boolean isPowerBalanceKnownLeft;
		/**
		 * Percent decoded from an unsigned byte in half-percent steps, so the decoded range is 0
		 * to 127.5.
		 */
		float pedalPowerBalancePercent;

		boolean hasWheelRevs;
		long wheelRevs;
		/**
		 * Wheel event time in 1/2048 s units, as an unsigned 16-bit value that wraps.
		 */
		int wheelRevsTicks_1_2048Sec;

		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks_1_1024Sec;

		boolean hasExtremeForceMagnitudes;
		int extremeForceMagnitudeMaxNewtons;
		int extremeForceMagnitudeMinNewtons;

		boolean hasExtremeTorqueMagnitudes;
		double extremeTorqueMagnitudeMaxNm;
		double extremeTorqueMagnitudeMinNm;

		boolean hasExtremeAngles;
		int extremeAngleMaxDegrees;
		int extremeAngleMinDegrees;

		boolean hasDeadSpotAngleTop;
		int deadSpotAngleTopDegrees;

		boolean hasDeadSpotAngleBottom;
		int deadSpotAngleBottomDegrees;

		boolean hasAccumulatedTorque;
		/**
		 * Raw unsigned 16-bit count in 1/32 Nm steps; it is not scaled to newton metres, unlike
		 * the extreme torque fields.
		 */
		int accumulatedTorque_1_32Nm;
		/**
		 * Null after decoding when no accumulated torque was read; otherwise CRANK or WHEEL,
		 * chosen by flag bit 3.
		 */
		BikeTorque.TorqueSource accumulatedTorqueSource;

		boolean hasAccumulatedEnergy;
		int accumulatedEnergyKilojoules;
	}

	/**
	 * Monitor for every optional field; the constructor writes it without locking because no other
	 * thread can hold the object yet.
	 */
	private final PacketState mMustLock = new PacketState();

	private final int mInstantaneousPowerWatts;

	/**
	 * Every presence flag starts false by Java default, so such a packet carries only power until
	 * the set methods add fields.
	 */
	public CPMMS_Packet(long receptionTimeMs, int instantaneousPowerWatts) {
		super(Type.CPMM_StandardPacket, receptionTimeMs);
		mInstantaneousPowerWatts = instantaneousPowerWatts;
	}

	public CPMMS_Packet(byte[] packet) {
		super(Type.CPMM_StandardPacket);

		int pos = 0;

		// Flags are read only when at least four bytes, the flags plus the power, are present;
		// otherwise flags stay 0 and no optional field is decoded. Example: flags 0x0030 marks
		// wheel and crank revolutions present.
		int flags = fits(packet, pos, 4) ? Decode.uint16(packet[pos], packet[pos + 1]) : 0;
		pos += 2;

		mMustLock.hasPedalPowerBalance = (flags & 0x01) > 0; // bit 0
		mMustLock.isPowerBalanceKnownLeft = (flags & 0x02) > 0; // bit 1
		mMustLock.hasAccumulatedTorque = (flags & 0x04) > 0; // bit 2
		// Bit 3 is not a field of its own; it only picks the torque source when accumulated torque
		// is read.
		boolean torqueSourceCrank = (flags & 0x08) > 0; // bit 3
		mMustLock.hasWheelRevs = (flags & 0x10) > 0; // bit 4
		mMustLock.hasCrankRevs = (flags & 0x20) > 0; // bit 5
		mMustLock.hasExtremeForceMagnitudes = (flags & 0x40) > 0; // bit 6
		mMustLock.hasExtremeTorqueMagnitudes = (flags & 0x80) > 0; // bit 7
		mMustLock.hasExtremeAngles = (flags & 0x100) > 0; // bit 8
		mMustLock.hasDeadSpotAngleTop = (flags & 0x200) > 0; // bit 9
		mMustLock.hasDeadSpotAngleBottom = (flags & 0x400) > 0; // bit 10
		mMustLock.hasAccumulatedEnergy = (flags & 0x800) > 0; // bit 11

		// Signed 16-bit watts; with fewer than two bytes left power is 0 and pos is not advanced.
		mInstantaneousPowerWatts = fits(packet, pos, 2) ? Decode.sint16(packet[pos++], packet[pos++]) : 0;

		if (mMustLock.hasPedalPowerBalance && fits(packet, pos, 1)) {
			// Example: a raw byte of 100 gives 100 / 2 = 50.0 percent.
			mMustLock.pedalPowerBalancePercent = (float) Decode.uint8(packet[pos++]) / 2f;
		} else {
			// Not moving pos is enough here: every later field needs at least one byte, so none
			// can fit where this one did not.
			mMustLock.hasPedalPowerBalance = false;
			mMustLock.pedalPowerBalancePercent = 0;
		}

		if (mMustLock.hasAccumulatedTorque && fits(packet, pos, 2)) {
			mMustLock.accumulatedTorque_1_32Nm = Decode.uint16(packet[pos++], packet[pos++]);
			mMustLock.accumulatedTorqueSource = torqueSourceCrank ? BikeTorque.TorqueSource.CRANK
					: BikeTorque.TorqueSource.WHEEL;
		} else {
			// No pos move is needed: every later field needs at least two bytes, so none can fit
			// once this one did not.
			mMustLock.hasAccumulatedTorque = false;
			mMustLock.accumulatedTorque_1_32Nm = 0;
			mMustLock.accumulatedTorqueSource = null;
		}

		// Six bytes: a 4-byte unsigned revolution count, then a 2-byte event time.
		if (mMustLock.hasWheelRevs && fits(packet, pos, 6)) {
			mMustLock.wheelRevs = Decode.uint32(packet[pos++], packet[pos++], packet[pos++], packet[pos++]);
			mMustLock.wheelRevsTicks_1_2048Sec = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			// Without this, the four-byte crank block could still fit at the old pos and be read
			// from the bytes of the truncated wheel block.
			if (mMustLock.hasWheelRevs) pos = packet.length;
			mMustLock.hasWheelRevs = false;
			mMustLock.wheelRevs = 0;
			mMustLock.wheelRevsTicks_1_2048Sec = 0;
		}

		if (mMustLock.hasCrankRevs && fits(packet, pos, 4)) {
			mMustLock.crankRevs = Decode.uint16(packet[pos++], packet[pos++]);
			mMustLock.crankRevsTicks_1_1024Sec = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			if (mMustLock.hasCrankRevs) pos = packet.length;
			mMustLock.hasCrankRevs = false;
			mMustLock.crankRevs = 0;
			mMustLock.crankRevsTicks_1_1024Sec = 0;
		}

		if (mMustLock.hasExtremeForceMagnitudes && fits(packet, pos, 4)) {
			// Signed 16-bit newtons, so the values can be negative.
			mMustLock.extremeForceMagnitudeMaxNewtons = Decode.sint16(packet[pos++], packet[pos++]);
			mMustLock.extremeForceMagnitudeMinNewtons = Decode.sint16(packet[pos++], packet[pos++]);
		} else {
			if (mMustLock.hasExtremeForceMagnitudes) pos = packet.length;
			mMustLock.hasExtremeForceMagnitudes = false;
			mMustLock.extremeForceMagnitudeMaxNewtons = 0;
			mMustLock.extremeForceMagnitudeMinNewtons = 0;
		}

		if (mMustLock.hasExtremeTorqueMagnitudes && fits(packet, pos, 4)) {
			// Signed values in 1/32 Nm steps; example: raw -64 gives -64 / 32 = -2.0 Nm.
			mMustLock.extremeTorqueMagnitudeMaxNm = (double) Decode.sint16(packet[pos++], packet[pos++]) / 32d;
			mMustLock.extremeTorqueMagnitudeMinNm = (double) Decode.sint16(packet[pos++], packet[pos++]) / 32d;
		} else {
			if (mMustLock.hasExtremeTorqueMagnitudes) pos = packet.length;
			mMustLock.hasExtremeTorqueMagnitudes = false;
			mMustLock.extremeTorqueMagnitudeMaxNm = 0;
			mMustLock.extremeTorqueMagnitudeMinNm = 0;
		}

		if (mMustLock.hasExtremeAngles && fits(packet, pos, 3)) {
			// Two 12-bit angles packed into 24 bits
			long extremeMinAngle12uint = Decode.uint24(packet[pos++], packet[pos++], packet[pos++]);
			// Low 12 bits go to the max angle, high 12 bits to the min angle. Example: a 24-bit
			// value of 0x05A0B4 gives max 0x0B4 = 180 and min 0x05A = 90 degrees.
			mMustLock.extremeAngleMaxDegrees = (int) (extremeMinAngle12uint & 0x0FFF);// bit0to11
			mMustLock.extremeAngleMinDegrees = (int) (extremeMinAngle12uint >> 12); // bit12to23
		} else {
			if (mMustLock.hasExtremeAngles) pos = packet.length;
			mMustLock.hasExtremeAngles = false;
			mMustLock.extremeAngleMaxDegrees = 0;
			mMustLock.extremeAngleMinDegrees = 0;
		}

		// The dead spot fields and accumulated energy are two bytes each, so once one of them
		// fails to fit none after it can, and pos need not be moved to the end.
		if (mMustLock.hasDeadSpotAngleTop && fits(packet, pos, 2)) {
			mMustLock.deadSpotAngleTopDegrees = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			mMustLock.hasDeadSpotAngleTop = false;
			mMustLock.deadSpotAngleTopDegrees = 0;
		}

		if (mMustLock.hasDeadSpotAngleBottom && fits(packet, pos, 2)) {
			mMustLock.deadSpotAngleBottomDegrees = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			mMustLock.hasDeadSpotAngleBottom = false;
			mMustLock.deadSpotAngleBottomDegrees = 0;
		}

		if (mMustLock.hasAccumulatedEnergy && fits(packet, pos, 2)) {
			mMustLock.accumulatedEnergyKilojoules = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			mMustLock.hasAccumulatedEnergy = false;
			mMustLock.accumulatedEnergyKilojoules = 0;
		}
	}

	/**
	 * True when size bytes remain from pos. Callers advance pos only after reading a field; a
	 * flagged field that does not fit moves pos to the end, so no later field is read.
	 */
	private static boolean fits(byte[] packet, int pos, int size) {
		return pos + size <= packet.length;
	}

	public int getAccumulatedEnergyKilojoules() {
		// Getters return 0, false or null for a field that is absent, so callers check the
		// matching has method first.
		synchronized (mMustLock) {
			return mMustLock.accumulatedEnergyKilojoules;
		}
	}

	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedTorque_1_32Nm;
		}
	}

	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedTorqueSource;
		}
	}

	@Override
	public int getCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.crankRevs;
		}
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.crankRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getCrankRevsTickRolloverMs() {
		// Example: 1000 * 65536 / 1024 = 64000 ms before the 16-bit crank tick counter wraps.
		return 1000 * 0x10000 / getCrankRevsTicksPerSecond();
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	public int getDeadSpotAngleBottomDegrees() {
		synchronized (mMustLock) {
			return mMustLock.deadSpotAngleBottomDegrees;
		}
	}

	public int getDeadSpotAngleTopDegrees() {
		synchronized (mMustLock) {
			return mMustLock.deadSpotAngleTopDegrees;
		}
	}

	public int getExtremeAngleMaxDegrees() {
		synchronized (mMustLock) {
			return mMustLock.extremeAngleMaxDegrees;
		}
	}

	public int getExtremeAngleMinDegrees() {
		synchronized (mMustLock) {
			return mMustLock.extremeAngleMinDegrees;
		}
	}

	public int getExtremeForceMagnitudeMaxNewtons() {
		synchronized (mMustLock) {
			return mMustLock.extremeForceMagnitudeMaxNewtons;
		}
	}

	public int getExtremeForceMagnitudeMinNewtons() {
		synchronized (mMustLock) {
			return mMustLock.extremeForceMagnitudeMinNewtons;
		}
	}

	public double getExtremeTorqueMagnitudeMaxNm() {
		synchronized (mMustLock) {
			return mMustLock.extremeTorqueMagnitudeMaxNm;
		}
	}

	public double getExtremeTorqueMagnitudeMinNm() {
		synchronized (mMustLock) {
			return mMustLock.extremeTorqueMagnitudeMinNm;
		}
	}

	@Override
	public int getInstantaneousPowerWatts() {
		// No lock: the value is final and set once in a constructor.
		return mInstantaneousPowerWatts;
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (mMustLock) {
			return mMustLock.pedalPowerBalancePercent;
		}
	}

	@Override
	public long getWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevsTicks_1_2048Sec;
		}
	}

	@Override
	public int getWheelRevsTickRolloverMs() {
		// Example: 1000 * 65536 / 2048 = 32000 ms before the 16-bit wheel tick counter wraps.
		return 1000 * 0x10000 / getWheelRevsTicksPerSecond();
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	public boolean hasAccumulatedEnergy() {
		synchronized (mMustLock) {
			return mMustLock.hasAccumulatedEnergy;
		}
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (mMustLock) {
			return mMustLock.hasAccumulatedTorque;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasCrankRevs;
		}
	}

	public boolean hasDeadSpotAngleBottom() {
		synchronized (mMustLock) {
			return mMustLock.hasDeadSpotAngleBottom;
		}
	}

	public boolean hasDeadSpotAngleTop() {
		synchronized (mMustLock) {
			return mMustLock.hasDeadSpotAngleTop;
		}
	}

	public boolean hasExtremeAngles() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeAngles;
		}
	}

	public boolean hasExtremeForceMagnitudes() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeForceMagnitudes;
		}
	}

	public boolean hasExtremeTorqueMagnitudes() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeTorqueMagnitudes;
		}
	}

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (mMustLock) {
			return mMustLock.hasPedalPowerBalance;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasWheelRevs;
		}
	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (mMustLock) {
			return mMustLock.isPowerBalanceKnownLeft;
		}
	}

	/**
	 * Each setter marks its field present and returns this, so calls can be chained; no method
	 * clears a presence flag again.
	 */
	public CPMMS_Packet setAccumulatedEnergy(int accumulatedEnergyKilojoules) {
		synchronized (mMustLock) {
			mMustLock.hasAccumulatedEnergy = true;
			mMustLock.accumulatedEnergyKilojoules = accumulatedEnergyKilojoules;
			return this;
		}
	}

	/**
	 * The source is stored as given, and hasAccumulatedTorque becomes true whatever it is.
	 */
	public CPMMS_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm,
			BikeTorque.TorqueSource accumulatedTorqueSource) {
		synchronized (mMustLock) {
			mMustLock.hasAccumulatedTorque = true;
			mMustLock.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;
			mMustLock.accumulatedTorqueSource = accumulatedTorqueSource;
			return this;
		}
	}

	public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasCrankRevs = true;
			mMustLock.crankRevs = crankRevs;
			mMustLock.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasDeadSpotAngleBottom = true;
			mMustLock.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
			return this;
		}
	}

	public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasDeadSpotAngleTop = true;
			mMustLock.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeAngles = true;
			mMustLock.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
			mMustLock.extremeAngleMinDegrees = extremeAngleMinDegrees;
			return this;
		}
	}

	public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons,
			int extremeForceMagnitudeMinNewtons) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeForceMagnitudes = true;
			mMustLock.extremeForceMagnitudeMaxNewtons = extremeForceMagnitudeMaxNewtons;
			mMustLock.extremeForceMagnitudeMinNewtons = extremeForceMagnitudeMinNewtons;
			return this;
		}
	}

	public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm,
			double extremeTorqueMagnitudeMinNm) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeTorqueMagnitudes = true;
			mMustLock.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
			mMustLock.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
			return this;
		}
	}

	/**
	 * The percent is stored as given; the halving happens only when decoding a raw byte.
	 */
	public CPMMS_Packet setPedalPowerBalance(boolean isPowerBalanceKnownLeft, float pedalPowerBalancePercent) {
		synchronized (mMustLock) {
			mMustLock.hasPedalPowerBalance = true;
			mMustLock.isPowerBalanceKnownLeft = isPowerBalanceKnownLeft;
			mMustLock.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}

	/**
	 * Ticks are taken in 1/2048 s units to match getWheelRevsTicksPerSecond.
	 */
	public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
		synchronized (mMustLock) {
			mMustLock.hasWheelRevs = true;
			mMustLock.wheelRevs = wheelRevs;
			mMustLock.wheelRevsTicks_1_2048Sec = wheelRevsTicks_1_2048Sec;
			return this;
		}
	}

}

/*
 * Decodes a second bike power measurement layout, whose flags word has four presence bits: pedal
 * balance, accumulated torque, wheel revolutions and crank revolutions. It can also be built from
 * a reception time and power, with optional fields added through chained setters. The constructor
 * reads the flags, then signed power, then each flagged field in that order, clearing the flag and
 * value of a field that is unflagged or too short. PacketState holds the optional fields under its
 * own monitor, while power is final and read without locking. The torque source is always UNKNOWN,
 * and both tick rates are 2048 per second.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPMMW_Packet is the custom Bike Power Measurement packet.
 * 
 */
public class CPMMW_Packet extends CPMM_Packet {

	/**
	 * All synchronizable members in lock object.
	 */
	private static class PacketState {

		/**
		 * Used by the outer toString, so the packet text lists every optional field and its flag.
		 */
		@Override
		public String toString() {
			return "MustLock [hasPedalPowerBalance=" + hasPedalPowerBalance + ", pedalPowerBalancePercent="
					+ pedalPowerBalancePercent + ", hasAccumulatedTorque=" + hasAccumulatedTorque
					+ ", accumulatedTorque_1_32Nm=" + accumulatedTorque_1_32Nm + ", hasWheelRevs=" + hasWheelRevs
					+ ", wheelRevs=" + wheelRevs + ", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks + ", hasCrankRevs="
					+ hasCrankRevs + ", crankRevs=" + crankRevs + ", crankRevsTicks_1_1024Sec=" + crankRevsTicks + "]";
		}

		boolean hasPedalPowerBalance;
		float pedalPowerBalancePercent;

		boolean hasAccumulatedTorque;
		int accumulatedTorque_1_32Nm;

		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks;

		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks;
	}

	private final PacketState state = new PacketState();

	private final int instantaneousPowerWatts;

	public CPMMW_Packet(long receptionTimeMs, int instantaneousPowerWatts) {
		super(Type.CPMM_WahooPacket, receptionTimeMs);
		this.instantaneousPowerWatts = instantaneousPowerWatts;
	}

	public CPMMW_Packet(byte[] packet) {
		super(Type.CPMM_WahooPacket);

		int pos = 0;

		// As in the standard layout, flags are read only when four bytes (flags and power) exist;
		// otherwise all optional fields stay absent.
		int flags = fits(packet, pos, 4) ? Decode.uint16(packet[pos], packet[pos + 1]) : 0;
		pos = pos + 2;

		state.hasPedalPowerBalance = (flags & 0x01) > 0; // bit 0
		state.hasAccumulatedTorque = (flags & 0x02) > 0; // bit 1
		state.hasWheelRevs = (flags & 0x04) > 0; // bit 2
		state.hasCrankRevs = (flags & 0x08) > 0; // bit 3

		// Signed 16-bit watts, or 0 with pos unchanged when fewer than two bytes remain.
		instantaneousPowerWatts = fits(packet, pos, 2) ? Decode.sint16(packet[pos++], packet[pos++]) : 0;

		if (state.hasPedalPowerBalance && fits(packet, pos, 1)) {
			// Half-percent steps: a raw byte of 60 gives 30.0 percent.
			state.pedalPowerBalancePercent = (float) Decode.uint8(packet[pos++]) / 2;
		} else {
			state.hasPedalPowerBalance = false;
			state.pedalPowerBalancePercent = 0;
		}

		if (state.hasAccumulatedTorque && fits(packet, pos, 2)) {
			// Raw unsigned count in 1/32 Nm steps, kept unscaled.
			state.accumulatedTorque_1_32Nm = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			state.hasAccumulatedTorque = false;
			state.accumulatedTorque_1_32Nm = 0;
		}

		// A four-byte count and a two-byte tick value, six bytes in all.
		if (state.hasWheelRevs && fits(packet, pos, 6)) {
			state.wheelRevs = Decode.uint32(packet[pos++], packet[pos++], packet[pos++], packet[pos++]);
			state.wheelRevsTicks = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			state.hasWheelRevs = false;
			state.wheelRevs = 0;
			state.wheelRevsTicks = 0;
		}

		if (state.hasCrankRevs && fits(packet, pos, 4)) {
			state.crankRevs = Decode.uint16(packet[pos++], packet[pos++]);
			state.crankRevsTicks = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			state.hasCrankRevs = false;
			state.crankRevs = 0;
			state.crankRevsTicks = 0;
		}

	}

	private static boolean fits(byte[] packet, int pos, int size) {
		return pos + size <= packet.length;
	}

	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (state) {
			return state.accumulatedTorque_1_32Nm;
		}
	}

	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		// This layout carries no source bit, so the source is fixed no matter what was decoded.
		return BikeTorque.TorqueSource.UNKNOWN;
	}

	@Override
	public int getCrankRevs() {
		synchronized (state) {
			return state.crankRevs;
		}
	}

	@Override
	public int getCrankRevsTicks() {
		synchronized (state) {
			return state.crankRevsTicks;
		}
	}

	@Override
	public int getCrankRevsTickRolloverMs() {
		// Example: 1000 * 65536 / 2048 = 32000 ms before the 16-bit crank tick counter wraps.
		return 1000 * 0x10000 / getCrankRevsTicksPerSecond();
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 2048;
	}

	@Override
	public int getInstantaneousPowerWatts() {
		return instantaneousPowerWatts;
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (state) {
			return state.pedalPowerBalancePercent;
		}
	}

	@Override
	public long getWheelRevs() {
		synchronized (state) {
			return state.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (state) {
			return state.wheelRevsTicks;
		}
	}

	@Override
	public int getWheelRevsTickRolloverMs() {
		// The same 32000 ms result as for crank ticks, since both rates are 2048.
		return 1000 * 0x10000 / getWheelRevsTicksPerSecond();
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (state) {
			return state.hasAccumulatedTorque;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (state) {
			return state.hasCrankRevs;
		}
	}

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (state) {
			return state.hasPedalPowerBalance;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (state) {
			return state.hasWheelRevs;
		}
	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (state) {
			return state.hasPedalPowerBalance;
		}
	}

	/**
	 * Each setter marks its field present and returns this for chaining; there is no torque source
	 * to pass.
	 */
	public CPMMW_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm) {
		synchronized (state) {
			state.hasAccumulatedTorque = true;
			state.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;
			return this;
		}
	}

	public CPMMW_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (state) {
			state.hasCrankRevs = true;
			state.crankRevs = crankRevs;
			state.crankRevsTicks = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	/**
	 * The percent is stored as given, not halved.
	 */
	public CPMMW_Packet setPedalPowerBalance(float pedalPowerBalancePercent) {
		synchronized (state) {
			state.hasPedalPowerBalance = true;
			state.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}

	public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
		synchronized (state) {
			state.hasWheelRevs = true;
			state.wheelRevs = wheelRevs;
			state.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
			return this;
		}
	}

	@Override
	public String toString() {
		// Power is printed next to the PacketState text, which lists each optional field.
		return "CPMMW_Packet [instantaniousPowerWatts=" + instantaneousPowerWatts + ", mMustLock=" + state + "]";
	}

}

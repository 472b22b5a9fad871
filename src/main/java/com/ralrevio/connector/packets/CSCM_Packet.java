/*
 * Decodes a speed and cadence payload: one flags byte, then a six-byte wheel block (4-byte count,
 * 2-byte time) when bit 0 is set and a four-byte crank block (2-byte count, 2-byte time) when bit
 * 1 is set. A block that is flagged but too short has its flag and values cleared. The
 * time-stamped constructor starts with neither block, and setters add them under the PacketState
 * monitor that also guards every getter. Both tick rates are 1024 per second.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * CSCM_Packet is the Cycling Speed and Cadence packet used by an BTLE speed or cadence sensor.
 * 
 */
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * All synchronizable members in lock object.
	 */
	private static class PacketState {

		@Override
		public String toString() {
			return "MustLock [hasWheelRevs=" + hasWheelRevs + ", wheelRevs=" + wheelRevs
					+ ", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks + ", hasCrankRevs=" + hasCrankRevs
					+ ", crankRevs=" + crankRevs + ", crankRevsTicks_1_1024Sec=" + crankRevsTicks + "]";
		}

		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks;

		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks;
	}

	private final PacketState state = new PacketState();

	public CSCM_Packet(long receptionTimeMs) {
		super(Type.CSCM_Packet, receptionTimeMs);
	}

	public CSCM_Packet(byte[] packet) {
		super(Type.CSCM_Packet);

		int pos = 0;
		// An empty array gives flags 0, so both blocks are marked absent; pos moves only when the
		// byte was read.
		int flags = fits(packet, pos, 1) ? Decode.uint8(packet[pos++]) : 0;
		state.hasWheelRevs = (flags & 0x01) > 0;
		state.hasCrankRevs = (flags & 0x02) > 0;

		// The wheel block comes first, so the crank block is read at offset 1 or 7 depending on
		// bit 0.
		if (state.hasWheelRevs && fits(packet, pos, 6)) {
			state.wheelRevs = Decode.uint32(packet[pos++], packet[pos++], packet[pos++], packet[pos++]);
			state.wheelRevsTicks = Decode.uint16(packet[pos++], packet[pos++]);
		} else {
			state.hasWheelRevs = false;
			state.wheelRevs = 0;
			state.wheelRevsTicks = 0;
		}

		// When the wheel block was flagged but short, pos did not move, yet fewer than six bytes
		// remained, so a four-byte crank block may still fit here.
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
		// Example: 1000 * 65536 / 1024 = 64000 ms before the 16-bit crank tick counter wraps.
		return 1000 * 0x10000 / getCrankRevsTicksPerSecond();
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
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
		// Same 64000 ms wrap period as crank ticks, since both run at 1024 per second.
		return 1000 * 0x10000 / getWheelRevsTicksPerSecond();
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 1024;
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (state) {
			return state.hasCrankRevs;
		}
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (state) {
			return state.hasWheelRevs;
		}
	}

	/**
	 * Setters mark the block present and return this for chaining; values are stored without range
	 * checks.
	 */
	public CSCM_Packet setCrankRevs(int crankRevs, int crankRevsTicks) {
		synchronized (state) {
			state.hasCrankRevs = true;
			state.crankRevs = crankRevs;
			state.crankRevsTicks = crankRevsTicks;
			return this;
		}
	}

	public CSCM_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks) {
		synchronized (state) {
			state.hasWheelRevs = true;
			state.wheelRevs = wheelRevs;
			state.wheelRevsTicks = wheelRevsTicks;
			return this;
		}
	}

	@Override
	public String toString() {
		return "CSCM_Packet [mMustLock=" + state + "]";
	}

}

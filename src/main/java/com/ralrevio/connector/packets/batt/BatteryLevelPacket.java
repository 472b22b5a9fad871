/*
 * Wraps a battery level read as one unsigned byte from a Decoder when the packet is built.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery level: one uint8 percent.
 */
public class BatteryLevelPacket extends Packet {

	private final int batteryLevel;

	public BatteryLevelPacket(Decoder decoder) {
		super(Type.BatteryLevelPacket);

		// The byte is stored as read, with no clamp to 100.
		batteryLevel = decoder.uint8();
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public String toString() {
		return "BatteryLevelPacket [batteryLevel=" + batteryLevel + "]";
	}
}

package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery level state: the uint8 percent comes first; the power state byte that may follow is not
 * read.
 */
public class LevelStatePacket extends Packet {

	private final int batteryLevel;

	public LevelStatePacket(Decoder decoder) {
		super(Type.LevelStatePacket);

		batteryLevel = decoder.uint8();
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public String toString() {
		return "LevelStatePacket [batteryLevel=" + batteryLevel + "]";
	}
}

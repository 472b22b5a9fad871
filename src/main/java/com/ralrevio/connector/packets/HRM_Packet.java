/*
 * Extracts a heart rate from a measurement payload, or takes one directly with a reception time.
 * Bit 0 of the first byte selects a 16-bit or an 8-bit value starting at byte 1.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * HRM_Packet is a "Heartrate Packet" received from a heartrate strap.
 * 
 */
public class HRM_Packet extends Packet {

	private final int heartrate;

	public HRM_Packet(byte[] packet) {
		super(Type.HRM_Packet);

		boolean isHeartRateUINT16 = packet.length > 0 && ((packet[0] & 0x01) > 0);

		if (isHeartRateUINT16 && packet.length >= 3) {
			heartrate = Decode.uint16(packet[1], packet[2]);
		} else if (!isHeartRateUINT16 && packet.length >= 2) {
			heartrate = Decode.uint8(packet[1]);
		} else {
			// Empty or too-short input gives 0; for example, a two-byte array whose flag asks for
			// 16 bits.
			heartrate = 0;
		}
	}

	public HRM_Packet(int heartrate, long receptionTimeMs) {
		super(Type.HRM_Packet, receptionTimeMs);

		this.heartrate = heartrate;
	}

	/**
	 * @return int, in BPM.
	 */
	public int getHeartrate() {
		return heartrate;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrateBpm=" + heartrate + "]";
	}

}

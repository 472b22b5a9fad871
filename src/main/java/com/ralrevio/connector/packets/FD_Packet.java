package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;

import java.util.Arrays;

/**
 * FD_Packet is a packet containing the raw data of a characteristic
 * 
 */
public class FD_Packet extends Packet {

	private final byte[] data;

	public FD_Packet(BTLECharacteristic characteristic) {
		super(Type.FD_Packet);

		final byte[] rawData = characteristic.getValue();
		// Copied here and again in getData so no caller can change the stored bytes.
		data = Arrays.copyOf(rawData, rawData.length);
	}

	/**
	 * @return byte[], a copy of the raw data
	 */
	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	@Override
	public String toString() {
		return "FD_Packet [data=" + Arrays.toString(data) + "]";
	}

}

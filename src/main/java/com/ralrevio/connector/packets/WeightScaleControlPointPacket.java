package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.util.WFUtility;

/**
 * A value received on the scale control point, kept as it came.
 */
public class WeightScaleControlPointPacket extends Packet {

	private final byte[] value;

	public WeightScaleControlPointPacket(BTLECharacteristic characteristic) {
		super(Type.WeightScaleControlPointPacket);

		value = characteristic.getValue();
	}

	@Override
	public String toString() {
		return "WeightScaleControlPointPacket [value=" + WFUtility.getHexString(value) + "]";
	}
}

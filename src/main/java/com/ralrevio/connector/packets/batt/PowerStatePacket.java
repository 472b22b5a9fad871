package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery power state: one byte of four 2-bit fields, unpacked by BTLEBatteryPowerState. An empty
 * value gives the all-UNKNOWN state.
 */
public class PowerStatePacket extends Packet {

	private final BTLEBatteryPowerState powerState;

	public PowerStatePacket(BTLECharacteristic characteristic) {
		super(Type.PowerStatePacket);

		byte[] value = characteristic.getValue();
		powerState = (value != null && value.length > 0) ? new BTLEBatteryPowerState(value[0]) : new BTLEBatteryPowerState();
	}

	@Override
	public String toString() {
		return "PowerStatePacket [powerState=" + powerState + "]";
	}
}

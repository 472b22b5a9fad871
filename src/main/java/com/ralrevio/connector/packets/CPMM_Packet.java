package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDescriptor;

/**
 * CPMM_Packet is the Bike Power Measurement packet received from a BTLE bike-power sensor.
 * 
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * Creates a standard packet if the characteristic has a user description descriptor, else a
	 * custom packet.
	 * @param bc
	 * @return CPMM_Packet
	 */
	public static CPMM_Packet create(BTLECharacteristic bc) {
		// Parsed at once; the descriptor check below picks which flag layout these bytes are read
		// with.
		byte[] bytes = bc.getValue();

		if (bc.containsDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION)) {
			return new CPMMS_Packet(bytes);
		} else {
			return new CPMMW_Packet(bytes);
		}
	}

	/**
	 * Parsing constructors use this form; builders use the one taking receptionTimeMs.
	 */
	public CPMM_Packet(Type type) {
		super(type);
	}

	public CPMM_Packet(Type type, long receptionTimeMs) {
		super(type, receptionTimeMs);
	}

	/**
	 * Raw accumulated torque in 1/32 Nm units; divide by 32 for Nm.
	 */
	abstract public int getAccumulatedTorque_1_32Nm();

	abstract public BikeTorque.TorqueSource getAccumulatedTorqueSource();

	/**
	 * @return int, in Watts
	 */
	abstract public int getInstantaneousPowerWatts();

	abstract public float getPedalPowerBalancePercent();

	abstract public boolean hasAccumulatedTorque();

	abstract public boolean hasPedalPowerBalance();

	abstract public boolean isPowerBalanceKnownLeft();

}

/*
 * A display-type BLE device that reuses all of BTLEDevice's connection and helper handling. It
 * overrides only getSensorType and getData, and both return null just as the parent does.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.SensorData;

/**
 * BTLEDisplayDevice represents a BTLE display device connection.
 */
public class BTLEDisplayDevice extends BTLEDevice {

	public BTLEDisplayDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
		super(context, connectionParams, observer);
	}
	
	@Override 
	public HardwareConnectorTypes.SensorType getSensorType() {
		return null;
	}

	@Override
	public SensorData getData() {
		return null;
	}
	
}

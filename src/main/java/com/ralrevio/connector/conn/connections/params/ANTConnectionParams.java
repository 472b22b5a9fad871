/*
 * Supplies the ANT network type as a ConnectionParams subtype whose members return fixed values:
 * zero signal strength, an empty capability list, and null for name, manufacturer, both serialized
 * forms and both parse results.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.ArrayList;
import java.util.Collection;

public class ANTConnectionParams extends ConnectionParams {
	
	public ANTConnectionParams(SensorType sensorType) {
		super(NetworkType.ANT, sensorType);
	}
	
	@Override
	public int getRssi() {
		return 0;
	}
	
	@Override
	public Collection<CapabilityType> getCapabilities() {
		// A fresh empty list per call, so hasCapability in the base class answers false for every
		// capability.
		return new ArrayList<CapabilityType>();
	}
	
	@Override
	public String getManufacturer() {
		return null;
	}
	
	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public String serialize() {
		return null;
	}
	
	@Override
	public Bundle bundleState() {
		return null;
	}

	static ConnectionParams parseBundle(Bundle bundle) {
		return null;
	}
	
	static ConnectionParams parseString(String string) {
		return null;
	}

}

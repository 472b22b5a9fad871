/*
 * Defines the parameters that identify an accessory connection, keyed by network type, and routes
 * parsing of a Bundle or JSON string to the subclass for that network. Subclasses supply name,
 * signal strength, capabilities and both serialized forms. The base class adds equality on network
 * and sensor type and a capability check built on getCapabilities.
 */
package com.ralrevio.connector.conn.connections.params;

import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONObject;

/**
 * Can be created from a serialized String or a Bundle, and serialized into either.
 */
public abstract class ConnectionParams  {
		
	private static final Logger LOG = new Logger(ConnectionParams.class);

	protected static final String KEY_NETWORK_TYPE = "networkType";
	
	protected static final String KEY_SENSOR_TYPE = "sensorType";
	
	/**
	 * Attempt to parse a Bundle as an instance.  
	 * 
	 * @deprecated use fromString instead 
	 */
	@Deprecated
	public static ConnectionParams fromBundle(Bundle bundle) {
		
		// A bundle without the network type key, or with a type other than ANT or BTLE, gives
		// null.
		NetworkType networkType = (NetworkType) bundle.getSerializable(KEY_NETWORK_TYPE);
		if (networkType==null) {
			LOG.e("fromBundle: missing NetworkType");
			return null;
		}
		
		switch (networkType) {
		case ANT:
			return ANTConnectionParams.parseBundle(bundle);
		case BTLE:
			return BTLEConnectionParams.parseBundle(bundle);
		default:
			LOG.e("fromBundle: invalid NetworkType " + networkType );
			break;
		}
		
		return null;
	}
	
	/**
	 * Attempt to parse this string as an instance.
	 * 
	 * @return null if not valid
	 */
	public static ConnectionParams fromString(String string) {
		
		// The JSON is parsed here only to read the network type. The subclass parser receives the
		// whole string and parses it again.
		try {
			JSONObject jsonObject = new JSONObject(string);
			String networkTypeStr = jsonObject.getString(KEY_NETWORK_TYPE);
			
			// An unknown type name makes valueOf throw, which the catch below turns into null, as
			// it does for malformed JSON or a missing key.
			NetworkType networkType = NetworkType.valueOf(NetworkType.class,networkTypeStr);
            if (networkType==null) {
				LOG.e("fromString: missing NetworkType");
				return null;
			}
			
			switch (networkType) {
			case ANT:
				return ANTConnectionParams.parseString(string);
			case BTLE:
				return BTLEConnectionParams.parseString(string);
			default:
				LOG.e("fromString: invalid NetworkType " + networkType);
				break;
			}
		} catch (Exception e) {
			LOG.e("fromString", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	private final NetworkType networkType;
	
	@Deprecated
	private final SensorType sensorType;
	
	protected ConnectionParams(NetworkType networkType, SensorType sensorType) {
		
		this.networkType = networkType;
		this.sensorType = sensorType;
	}

	/**
	 * @return the network type
	 */
	public NetworkType getNetworkType() {
		return networkType;
	}

	@Deprecated
	public SensorType getSensorType() {
		return sensorType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((networkType == null) ? 0 : networkType.hashCode());
		result = prime * result + ((sensorType == null) ? 0 : sensorType.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so instances of different subclasses are never equal.
	 * Subclasses chain to this and compare their own fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionParams other = (ConnectionParams) obj;
		if (networkType != other.networkType)
			return false;
		if (sensorType != other.sensorType)
			return false;
		return true;
	}

	/**
	 * @return true if this refers to a device of the specified capability type.
	 */
	public boolean hasCapability(CapabilityType capabilityType) {
		// Asks getCapabilities each time, so for BTLE the answer follows the current name.
		return getCapabilities().contains(capabilityType);
	}
		
	public abstract int getRssi();

	public abstract Collection<CapabilityType> getCapabilities();

	public abstract String getName();
	
	public abstract String getManufacturer();
	
	/**
	 * Must write the network type under KEY_NETWORK_TYPE, since fromString dispatches on it.
	 */
	public abstract String serialize();
	
	@Deprecated
	public abstract Bundle bundleState();
}

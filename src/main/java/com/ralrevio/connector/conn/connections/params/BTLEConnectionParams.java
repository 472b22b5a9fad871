/*
 * Describes a Bluetooth LE accessory by its BluetoothDevice, with the address copied at
 * construction. The static parsers rebuild an instance from what bundleState or serialize
 * produced. Name and signal strength sit in a state object guarded by its own lock. The name,
 * filled lazily from the device, selects the ProductType that supplies capabilities.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLEConnectionParams extends ConnectionParams {
	
	private static final Logger LOG = new Logger(BTLEConnectionParams.class);
		
	/**
	 * Reads the keys bundleState writes. A missing device or sensor type gives null, while a
	 * missing name is allowed and later falls back to the device's own name.
	 */
	static ConnectionParams parseBundle(Bundle bundle) {
		SensorType sensorType = (SensorType) bundle.getSerializable(KEY_SENSOR_TYPE);
		BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle.getParcelable("bluetoothDevice");
		if (bluetoothDevice == null || sensorType == null) {
			LOG.e("fromBundleBtle: insufficient data in Bundle");
			return null;
		}
		String deviceName = (String) bundle.getSerializable("deviceName");
		return new BTLEConnectionParams(deviceName, bluetoothDevice, sensorType);
	}
	
	/**
	 * Any failure is logged and gives null. This covers malformed JSON, a missing required key, an
	 * unknown sensor type name, or an address the adapter rejects.
	 */
	static ConnectionParams parseString(String string) {
		LOG.d("fromStringBtle");
		try {
			JSONObject jsonObject = new JSONObject(string);
			String bluetoothAddress = jsonObject.getString("bluetoothDevice");
			String sensorTypeStr = jsonObject.getString("sensorType");
			
			if (bluetoothAddress == null || sensorTypeStr == null) {
				LOG.e("fromStringBtle: insufficient data in String");
				return null;
			}
			BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress);
			SensorType sensorType = SensorType.valueOf(SensorType.class,sensorTypeStr);
			String deviceName;
			// Checked first because getString throws on a missing key, and serialize leaves the
			// key out when the name is null, since org.json's put drops null values.
			if (jsonObject.has("deviceName")) {
				deviceName = jsonObject.getString("deviceName");
			} else {
				LOG.w("fromStringBtle deviceName not found, use null");
				deviceName = null;
			}
			return new BTLEConnectionParams(deviceName,bluetoothDevice, sensorType);
		} catch (Exception e) {
			LOG.e("fromStringBtle", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Fields are read and written only while holding this object's monitor. The timestamp starts
	 * at construction, so the RSSI age counts from creation until the first setRssi.
	 */
	private static class CachedState  {
		
		String name;
		
		int rssi = 0;
	
		long rssiTimestamp = System.currentTimeMillis();
		
	}
	
	private final BluetoothDevice device;
		
	private final String address;
	
	private final CachedState state = new CachedState();

	public BTLEConnectionParams(BluetoothDevice bluetoothDevice, SensorType sensorType) {
		this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
	}
		
	public BTLEConnectionParams(String name, BluetoothDevice device, SensorType sensorType) {
		super(NetworkType.BTLE, sensorType);
		this.device = device;
		this.address = this.device.getAddress();
		this.state.name = name;
	}
	
	@Override
	public Bundle bundleState() {
		LOG.d("bundleState");
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_NETWORK_TYPE, getNetworkType());
		bundle.putSerializable(KEY_SENSOR_TYPE, getSensorType());
		bundle.putSerializable("deviceName", getName());
		bundle.putParcelable("bluetoothDevice", this.device);
		return bundle;
	}
	
	@Override
	public String serialize() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(KEY_NETWORK_TYPE, getNetworkType().toString());
			jsonObject.put(KEY_SENSOR_TYPE, getSensorType().toString());
			jsonObject.put("deviceName", getName());
			jsonObject.put("bluetoothDevice", this.address);
			String string = jsonObject.toString();
			LOG.v("serialize", string);
			return string;
		} catch (JSONException e) {
			LOG.e("serialize", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return this.device;
	}
	
	/**
	 * Value and timestamp are written under the same lock, so a reader never sees a new value
	 * paired with an old timestamp.
	 */
	public synchronized void setRssi(int rssi) {
		LOG.d("setRssi",rssi);
		synchronized (state) {
			state.rssi = rssi;
			state.rssiTimestamp = System.currentTimeMillis();
		}
	}
	
	@Override
	public synchronized int getRssi() {
		synchronized (state) {
			return state.rssi;
		}
	}

	/**
	 * Milliseconds since the last setRssi: a value set at 1000 and read at 1250 gives 250.
	 */
	public synchronized long getRssiAgeMs() {
		synchronized (state) {
			return System.currentTimeMillis() - state.rssiTimestamp;
		}
	}
	
	/**
	 * The device lookup runs outside the lock, so the re-check under the lock keeps a name set
	 * meanwhile by setName or another caller. A failed lookup returns an empty string and caches
	 * nothing, so the next call tries again.
	 */
	@Override
	public String getName() {
		
		String rval;
		
		synchronized (state) {
			rval = state.name;
		}
		
		if (rval==null || rval.isEmpty()) {
			try {
				rval = this.device.getName();
				synchronized (state) {
					if (state.name == null || state.name.isEmpty()) {
						state.name = rval;
					} else {
						rval = state.name;
					}
				}
			} catch (Exception e) {
				LOG.e("getName", e.getMessage());
				e.printStackTrace();
				rval = "";
			}
		}
		return rval; 
	}
	
	/**
	 * Name and RSSI are left out so the hash stays stable while those change.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BTLEConnectionParams other = (BTLEConnectionParams) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		return true;
	}

	@Override
	public String toString() {
		try {
			return "BTLEConnectionParams [name=" + device.getName() + ", addr=" + device.getAddress() + "]";
		} catch (Exception e) {
			e.printStackTrace();
			return "BTLEConnectionParams [error]";
		}
	}

	private ProductType getProductType() {
		return ProductType.fromName(getName());
	}
	
	public void setName(String name) {
		synchronized (this.state) {
			this.state.name = name;
		}
	}
	
	/**
	 * Recomputed from the current name on every call, so setName or a lazily fetched name can
	 * change the result. An unmatched name gives UNKNOWN's empty set.
	 */
	@Override
	public Collection<CapabilityType> getCapabilities() {
		return getProductType().getCapabilities();
	}
	
	@Override
	public String getManufacturer() {
		return null;
	}

}

/*
 * Caches device-information strings (name, revisions, manufacturer, model, serial number, system
 * ID) for one device and reports them to listeners. The constructor picks the matching GATT
 * characteristics out of the supplied map, and sendReadDeviceInfo queues a read of one of them on
 * the gatt. Incoming packets reach processPacket, which extracts the text, stores it in the shared
 * store under its lock and posts the change to the registered listeners on the callback handler.
 * getDeviceInfo only reads that cache, so it returns null for a type until a matching packet has
 * been processed.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Responsible for managing the device info characteristic for a device.
 */
public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {
	private static final Logger LOG = new Logger(DeviceInfo_Helper.class);

	/**
	 * Holds the latest value per info type; every access to values synchronizes on the store
	 * instance, so writes in processPacket and reads in getDeviceInfo share one lock.
	 */
	private static class DeviceInfoStore {
		final Map<DeviceInfo.Type, String> values = new HashMap<DeviceInfo.Type, String>();
		public DeviceInfoStore() {
		}
	}

	/**
	 * Copy-on-write set: a duplicate registration is ignored, and the notify loop iterates a
	 * snapshot, so a listener may add or remove listeners inside its own callback.
	 */
	final CopyOnWriteArraySet<DeviceInfo.Listener> listeners = 
			new CopyOnWriteArraySet<DeviceInfo.Listener>();

	private final DeviceInfoStore store = new DeviceInfoStore();
	
	/**
	 * Only types present here can be read with sendReadDeviceInfo; SYSTEM_ID is never put in this
	 * map, so a read request for it returns false.
	 */
	private final Map<DeviceInfo.Type, BTLECharacteristic> characteristics = 
			new HashMap<DeviceInfo.Type, BTLECharacteristic>();
	
	private final BTLEGatt gatt;

	public DeviceInfo_Helper(Observer observer, Map<BTLECharacteristic.Type, BTLECharacteristic> cs, 
			BTLEGatt gatt) {
		super(observer);
		// A null map leaves no readable types, but packets that arrive are still cached and
		// reported.
		if (cs != null) {
			BTLECharacteristic c;
			c = cs.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
			if (c != null) {
				characteristics.put(Type.DEVICE_NAME, c);
			}
			c = cs.get(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV);
			if (c != null) {
				characteristics.put(Type.FIRMWARE_REVISION, c);
			}
			c = cs.get(BTLECharacteristic.Type.DEVICE_HARDWARE_REV);
			if (c != null) {
				characteristics.put(Type.HARDWARE_REVISION, c);
			}
			c = cs.get(BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME);
			if (c != null) {
				characteristics.put(Type.MANUFACTURER_NAME, c);
			}
			c = cs.get(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER);
			if (c != null) {
				characteristics.put(Type.MODEL_NUMBER, c);
			}
			c = cs.get(BTLECharacteristic.Type.DEVICE_SOFTWARE_REV);
			if (c != null) {
				characteristics.put(Type.SOFTWARE_REVISION, c);
			}


			BTLECharacteristic deviceName = cs.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
			if (deviceName != null) {
				characteristics.put(Type.DEVICE_NAME, deviceName);
			}
			BTLECharacteristic serialNumber = cs.get(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER);
			if (serialNumber != null) {
				characteristics.put(Type.SERIAL_NUMBER, serialNumber);
			}
		}
		this.gatt = gatt;
	}
	
	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	@Override
	public String getDeviceInfo(Type type) {
		// Null when no packet of this type has been processed yet.
		synchronized(store) {
			return store.values.get(type);
		}
	}
	
	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		// Runs on every call, after the base class has done its own connect handling.
		registerCapability(Capability.CapabilityType.DeviceInfo);
	}
	
	@Override
	public void processPacket(Packet base) {
		
		Type type = null;
		String value = null;
		
		// Each case maps a packet type to an info type and pulls out its text; any other packet
		// type returns without touching the cache or listeners.
		switch (base.getType()) {
		case DeviceNamePacket:
			type = Type.DEVICE_NAME;
			DeviceNamePacket dnp = (DeviceNamePacket) base;
			value = dnp.getDeviceName();
			break;
		case FirmwareRevisionPacket:
			type = Type.FIRMWARE_REVISION;
			FirmwareRevisionPacket frp = (FirmwareRevisionPacket) base;
			value =  frp.getFirmwareRevisionNumber();
			break;
		case HardwareRevisionPacket:
			type = Type.HARDWARE_REVISION;
			HardwareRevisionPacket hrp = (HardwareRevisionPacket) base;
			value = hrp.getHardwareRevision();
			break;
		case ManufacturerNamePacket:
			type = Type.MANUFACTURER_NAME;
			ManufacturerNamePacket mnp = (ManufacturerNamePacket) base;
			value = mnp.getManufacturerName();
			break;
		case ModelNumberPacket:
			type = Type.MODEL_NUMBER;
			ModelNumberPacket mnbp = (ModelNumberPacket) base;
			value = mnbp.getModelNumber();
			break;
		case SoftwareRevisionPacket:
			type = Type.SOFTWARE_REVISION;
			SoftwareRevisionPacket srp = (SoftwareRevisionPacket)base;
			value = srp.getSoftwareRevision();
			break;

		case SerialNumberPacket:
			type = Type.SERIAL_NUMBER;
			SerialNumberPacket serialNumberPacket = (SerialNumberPacket) base;
			value = serialNumberPacket.getSerialNumber();
			break;
		case SystemIdPacket:
			type = Type.SYSTEM_ID;
			SystemIdPacket systemIdPacket = (SystemIdPacket) base;
			value = new String(systemIdPacket.getSystemId());
			break;
			default:
			return;
		}

		// A null value leaves the cache and listeners untouched; otherwise the new value replaces
		// any earlier one, e.g. a second firmware revision packet overwrites the first.
		if ((type != null) && (value != null)) { 
			synchronized(store) {
				store.values.put(type,value);
			} 
			// Called after leaving the lock, so listener dispatch is never queued while the store
			// is held.
			notifyListeners(type, value);
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean sendReadDeviceInfo(Type type) {
		// True means only that a read was queued and execution triggered, not that a value
		// arrived; getDeviceInfo reflects it only after a matching packet is processed. False when
		// there is no gatt or the type has no mapped characteristic.
		if (gatt != null) {
			BTLECharacteristic c = characteristics.get(type);
			if (c != null) {
				gatt.queueCommand(c.createRead());
				gatt.executeCurrentCommandAndCheckNext();
				return true;
			}
		}
		return false;
	}
	
	private void notifyListeners(final Type type, final String value) {
		LOG.d("notifyDeviceInfoData",type,value);
		// Nothing is posted when no listener is registered; the loop runs later on
		// mCallbackHandler's thread, so it sees the set as it is at that time.
		if (!listeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DeviceInfo.Listener listener : listeners) {
						listener.onDeviceInfo(type, value);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}

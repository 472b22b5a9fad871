package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * A generic BluetoothGattService eg. FIRMWARE/HEARTRATE/DEVICE...
 */
public class BTLEService {
	
	/**
	 * The type of service
	 */
	public enum Type {
		GENERAL( 0x1800 ), 
		GENERIC( 0x1801 ), 
		DEVICE( 0x180A ), 

		BATTERY( 0x180f ), 

		HEARTRATE( 0x180D ), 
		LINK_LOSS( 0x1803 ),
		TX_POWER( 0x1804 ),

		THERMOMETER( 0x1809 ),
		BLOOD_PRESSURE( 0x1810 ),
		BLOOD_GLUCOSE( 0x1808 ),

		CYC_SPEED_CADENCE( 0x1816 ), 
		CYC_POWER_METER( 0x1818 ), 

		RUN_SPEED_CADENCE( 0x1814 ), 

		FIRMWARE( 0xEE01 ),
		DISPLAY( 0xEE02 ),
		DATA_TRANSFER(0xEE03),

		SCALE( 0x1901 ),	// Scale service
		
		IMMEDIATE_ALERT( 0x1802 ),
		
		NORDIC_DFU( 0x1530 );	// OTA support
		

		private static final SparseArray<Type> codeToType = new SparseArray<Type>();
		static {
			for (Type type : Type.values()) {
				codeToType.put(type.getCode(), type);
			}
		}
		
		private final int code;
		
		private Type(int type) {
			code = type;
		}
		
		public int getCode() {
			return code;
		}
		
		public static Type fromCode(int code) {
			return codeToType.get(code);
		}
		
	};
	
	public enum Type2 {
		;
	};
	

	
	private final Logger log;
	
	private final BluetoothGattService service;

	private final Type type;

	private final Collection<BTLECharacteristic> characteristics;

	/**
	 * Create a BTLEService wrapper for a BluetoothGattService, mapping its BluetoothGattCharacteristics to BTLECharacteristics.
	 * 
	 * @param service
	 * @return the new BTLEService wrapper, or null if the service type is not supported
	 */
	public static BTLEService create(BluetoothGattService service) {
		try {
			// The 16-bit service code is taken from characters 4-8 of the UUID
			String seviceUUID = service.getUuid().toString();
			String serviceHex = seviceUUID.substring(4, 8);
			int serviceCode = Integer.parseInt(serviceHex, 16);
			Type type = Type.fromCode(serviceCode);
			
			if (type != null) {
				
				return new BTLEService(service, type);
				
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Prevent direct construction of a BTLEService.
	 * 
	 * @param service
	 * @param type
	 */
	private BTLEService(BluetoothGattService service, Type type) {
		this.service = service;
		this.type = type;
		
		this.log = new Logger(BTLEService.class.getSimpleName() + " " + type);
		log.d("alloc-construct");
		
		Collection<BTLECharacteristic> characteristics = new ArrayList<BTLECharacteristic>();
		
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			BTLECharacteristic relatedCharacteristic =  BTLECharacteristic.create(characteristic);
			if (relatedCharacteristic != null) {
				characteristics.add(relatedCharacteristic);
			} else {
				log.w("Unsupported characteristic " + characteristic.getUuid());
				// unsupported characteristic, don't add it
			}
		}
		
		this.characteristics = Collections.unmodifiableCollection(characteristics);
	}

	/**
	 * @return this service's characteristics
	 */
	public Collection<BTLECharacteristic> getCharacteristics() {
		return characteristics;
	}

	/**
	 * @return this service's type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @return this service's UUID
	 */
	public UUID getUuid() {
		return service.getUuid();
	}

	/**
	 * @return the underlying BluetoothGattService
	 */
	public BluetoothGattService getService() {
		return service;
	}

	@Override
	public String toString() {
		return type.toString();
	}

}

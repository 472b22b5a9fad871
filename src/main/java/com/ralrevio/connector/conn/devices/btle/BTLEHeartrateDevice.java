/*
 * Heartrate BTLE device that reports only heart-rate samples. getData reads the latest values from
 * the HRM_Helper capability and packs BPM, accumulated beat count and a millisecond timestamp into
 * a HeartrateData. It returns null while either the capability or its data is not yet available.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.data.SensorData;

/**
 * Simple Heartrate BTLEDevice that only dispatches HR data.
 */
public class BTLEHeartrateDevice extends BTLEDevice {
	
	private static final Logger log = new Logger(BTLEHeartrateDevice.class);
	
	/**
	 * Construct a heartrate device from BTLE connection parameters.
	 * 
	 * @param context
	 * @param btleParams
	 * @param observer
	 */
	public BTLEHeartrateDevice(Context context, BTLEConnectionParams btleParams, GenericDevice.Observer observer) {
		super(context, btleParams, observer);
	}

	//****************************************************************************************
	// GenericDevice Interface
	//****************************************************************************************
	
	@Override
	public SensorData getData() {
		// The has-data flag is cleared first, so it is reset even when null is returned below.
		clearHasData();
		
		Heartrate heartrate = getHeartrateCapability();
		if (heartrate == null) {
			log.w("getData heartrate capability not yet known");
			return null;
		}

		Heartrate.Data heartrateData = heartrate.getHeartrateData();
		if (heartrateData == null) {
			log.w("getData heartrate data not yet known");
			return null;
		}

		int heartrateBpm = heartrateData.getHeartrateBpm();
		float accumBeatCount = heartrateData.getAccumBeatCount();
		// The timestamp comes from the sample's own time, in milliseconds since the reference used
		// by asMillisecondsSinceRef, not from when getData is called.
		long timestamp = heartrateData.getTime().asMillisecondsSinceRef();
		
		return new HeartrateData(timestamp, heartrateBpm, accumBeatCount);
	}

	@Override
	public HardwareConnectorTypes.SensorType getSensorType() {
		return HardwareConnectorTypes.SensorType.HEARTRATE;
	}
	
	//****************************************************************************************
	// CharacteristicHelpers Interface
	//****************************************************************************************

	private Heartrate getHeartrateCapability() {
		// Looked up by the HRM_Helper class and returned as a Heartrate; getData treats a null
		// result as a capability not yet known.
		return (HRM_Helper) getCharacteristicHelper(HRM_Helper.class);
	}

}

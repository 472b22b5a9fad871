package com.ralrevio.connector.data;

import com.ralrevio.connector.HardwareConnectorTypes;

/** 
 * types of data the Bluetooth LE Power sensor can send
 */
public class BTLEBikePowerData extends BikePowerData {

    /**
     * Only sets sensorType after the base constructor has applied its unidentified default.
     */
    public BTLEBikePowerData(long dataTime, long lastWheelDataTime, long lastCadenceDataTime) {
        super(dataTime, lastWheelDataTime, lastCadenceDataTime);
        sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_BTLE;
    }
}

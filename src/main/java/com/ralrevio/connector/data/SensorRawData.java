package com.ralrevio.connector.data;

/**
 * SensorRawData is the class representing raw sensor data/packets received directly from the device.
 */
@Deprecated
public abstract class SensorRawData {
	protected long mDataTime;

	SensorRawData() {
		mDataTime = 0;
	}

	/**
	 * @param dataTime The time the data was generated/received.
	 */
	SensorRawData(long dataTime) {
		mDataTime = dataTime;
	}
}

package com.ralrevio.connector.data;

public class DisplayData extends SensorData {

	/**
	 * @param dataTime The time the data was generated/received.
	 */
	public DisplayData(long dataTime) {
		super(dataTime);
	}
}

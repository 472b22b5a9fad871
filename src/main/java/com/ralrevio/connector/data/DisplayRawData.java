/*
 * Raw display packet holder carrying only its inherited data time.
 */
package com.ralrevio.connector.data;

@Deprecated
public class DisplayRawData extends SensorRawData {

	public DisplayRawData(long dataTime) {
		super(dataTime);
	}
}

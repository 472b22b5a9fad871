/*
 * Mutable holder of raw heart rate fields with public members for direct writes, plus the
 * inherited data time.
 */
package com.ralrevio.connector.data;

@Deprecated
public class HeartrateRawData extends SensorRawData {

	/*************************************************
	 * 		HeartrateRawData members
	 */
	public int computedHeartrate;
	public int beatTime;
	public int previousBeatTime;
	public short beatCount;

	public HeartrateRawData(long dataTime) {
		super(dataTime);
	}
}

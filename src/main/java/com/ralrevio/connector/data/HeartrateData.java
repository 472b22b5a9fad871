/*
 * Immutable heart rate reading: a computed rate and a fractional accumulated beat count, stamped
 * with the time passed to SensorData.
 */
package com.ralrevio.connector.data;

public class HeartrateData extends SensorData {

	private final int computedHeartrate;
	private final float accumBeatCount;

	public HeartrateData(long dataTime, int computedHeartrate, float accumBeatCount) {
		super(dataTime);

		this.computedHeartrate = computedHeartrate;
		this.accumBeatCount = accumBeatCount;
	}

	/**
	 * @return Heartrate in bpm
	 */
	public short getComputedHeartrate() {
		// The cast narrows the int, so a value above 32767 wraps to a negative short.
		return (short) computedHeartrate;
	}

	/**
	 * @return Accumulated beat count
	 */
	public float getAccumBeatCount() {
		return accumBeatCount;
	}

}

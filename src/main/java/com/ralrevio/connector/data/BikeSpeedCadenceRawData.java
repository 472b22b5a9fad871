package com.ralrevio.connector.data;

import com.ralrevio.connector.util.WFTimestamp3;
import com.ralrevio.connector.util.WFUtility;

/**
 * <p>BikeSpeedCadenceRawData is a subclass of SensorRawData and houses the specific
 * data associated with a bike speed/cadence sensor.</p>
 * <p>The data being retrieved from the Bluetooth sensor is quite raw and needs to
 * be calculated to provide the data that users of this sdk are interested
 * in.</p>
 */
@Deprecated
public class BikeSpeedCadenceRawData extends SensorRawData {

	private long lastSpeedDataTime;
	private long lastCadenceDataTime;
	public int lastCadenceTime;
	public int totalCrankRevolutions;
	public int lastSpeedTime;
	public int totalWheelRevolutions;
	public boolean dataInitialized;

	private WFTimestamp3 speedTimestamp = new WFTimestamp3(64000, 1024, "");
	private WFTimestamp3 cadenceTimestamp = new WFTimestamp3(64000, 1024, "");

	/***********************************************************************************************
	 * 		CBSCPage0_Data struct
	 * 
	 * contains the data received in packets from the device - up to the last packet received 
	 */
	public CBSCPage0_Data stCBSCPage0Data = new CBSCPage0_Data();

	public CBSCPage0_Data stPrevCBSCPage0Data = new CBSCPage0_Data();

	/***********************************************************************************************
	 * 		CBSCCalculatedData struct
	 * 
	 * contains the data calculated on the phone (in many cases just accumulated) that we want to 
	 * show on the display (or otherwise use)
	 */
	public CBSCCalculatedData stCalculatedData = new CBSCCalculatedData();

	//Constructor 
	public BikeSpeedCadenceRawData(long dataTime) {
		super(dataTime);
	}

	public void calculateRawValues() {

		if (stCBSCPage0Data.usLastTime1024 != stPrevCBSCPage0Data.usLastTime1024) {
			//Record current data time
			mDataTime = System.currentTimeMillis();
			lastSpeedDataTime = mDataTime;

			int perWheelRevs = 0;
			int perTimeTicks = 0;
			float perTime = 0;

			perWheelRevs = WFUtility.USHORT(
					stCBSCPage0Data.usCumSpeedRevCount - stPrevCBSCPage0Data.usCumSpeedRevCount);
			perTimeTicks = WFUtility.USHORT(stCBSCPage0Data.usLastTime1024 - stPrevCBSCPage0Data.usLastTime1024);
			perTime = perTimeTicks;

			if ((perWheelRevs / (perTime / 1024)) < 10) { //limit to 10 rev per second
				// Accumulate the Revolutions
				stCalculatedData.accumWheelRevolutions += (long) perWheelRevs;
				// Accumulate the Time in 1/1024 seconds
				stCalculatedData.accumSpeedTime += perTime;
				// Calculate the RPM
				stCalculatedData.instantWheelRPM = (perWheelRevs * (60 * 1024)) / perTimeTicks;
			}
		}

		if (stCBSCPage0Data.usLastCadence1024 != stPrevCBSCPage0Data.usLastCadence1024) {
			//Record current data time
			mDataTime = System.currentTimeMillis();
			lastCadenceDataTime = mDataTime;

			int perCrankRevs = 0;
			int perTimeTicks = 0;
			float perTime = 0;

			perCrankRevs = WFUtility.USHORT(
					stCBSCPage0Data.usCumCadenceRevCount - stPrevCBSCPage0Data.usCumCadenceRevCount);
			perTimeTicks = WFUtility.USHORT(stCBSCPage0Data.usLastCadence1024 - stPrevCBSCPage0Data.usLastCadence1024);

			perTime = perTimeTicks;

			if ((perCrankRevs / (perTime / 1024)) < 10) { //limit to 10 rev per second
				// Accumulate the Revolutions
				stCalculatedData.accumCrankRevolutions += (long) perCrankRevs;
				// Accumulate the Time in 1/1024 seconds
				stCalculatedData.accumCadenceTime += perTime;
				// Calculate the RPM
				stCalculatedData.instantCrankRPM = (char) ((perCrankRevs * (60 * 1024)) / perTimeTicks);
			}
		}
		dataInitialized = true;
	}

	/***********************************************************************************************
	 * 		CBSCPage0_Data struct
	 * 
	 * contains the data received in packets from the device - up to the last packet received 
	 */
	public static class CBSCPage0_Data {
		// Last time and revolution values used to calculate data
		public int usLastCadence1024; // Time in 1/1024 seconds
		public int usCumCadenceRevCount; // 16-bit Revolution Accumulator
		public int usLastTime1024; // Time in 1/1024 seconds
		public int usCumSpeedRevCount; // 16-bit Revolution Accumulator

		public void copyFrom(CBSCPage0_Data data) {
			usLastCadence1024 = data.usLastCadence1024;
			usCumCadenceRevCount = data.usCumCadenceRevCount;
			usLastTime1024 = data.usLastTime1024;
			usCumSpeedRevCount = data.usCumSpeedRevCount;
		}

		public void reset() {
			usLastCadence1024 = 0;
			usCumCadenceRevCount = 0;
			usLastTime1024 = 0;
			usCumSpeedRevCount = 0;
		}
	} // End CBSCPage0_Data struct

	/***********************************************************************************************
	 * 		CBSCCalculatedData struct
	 * 
	 * contains the data calculated on the phone (in many cases just accumulated) that we want to 
	 * show on the display (or otherwise use)
	 */
	public static class CBSCCalculatedData {
		public long			accumWheelRevolutions;
		public float		accumSpeedTime; // Accumulate in 1/1024 seconds // Will get converted to
		// seconds for display
		public int			instantWheelRPM; // Rev per minute
		public long			accumCrankRevolutions;
		public float		accumCadenceTime; // Accumulate in 1/1024 seconds
		public char			instantCrankRPM; // Rev per minute
		public long			accumPower;

		public void reset() {
			accumWheelRevolutions = 0;
			accumSpeedTime = 0;
			instantWheelRPM = 0;
			accumCrankRevolutions = 0;
			accumCadenceTime = 0;
			instantCrankRPM = 0;
			accumPower = 0;
		}
	} // End CBSCCalculatedData struct

	public BikeSpeedCadenceData getBikeSpeedCadenceData() {
		BikeSpeedCadenceData cdd = new BikeSpeedCadenceData(
				mDataTime, lastSpeedDataTime, lastCadenceDataTime);

		cdd.accumCrankRevolutions = stCalculatedData.accumCrankRevolutions & (long) 0xFFFFFFFF;
		cdd.accumCadenceTime = stCalculatedData.accumCadenceTime / 1024;
		cdd.instantCrankRPM = stCalculatedData.instantCrankRPM & (int) 0xFF;
		cdd.cadenceTimestamp = cadenceTimestamp.getCurrentDeviceTimeMs();
		cdd.cadenceTimestampOverflow = cadenceTimestamp.hasRolloverOverflow();

		cdd.accumWheelRevolutions = (long) 0xFFFFFFFF & stCalculatedData.accumWheelRevolutions;
		cdd.accumSpeedTime = stCalculatedData.accumSpeedTime / 1024;
		cdd.instantWheelRPM = stCalculatedData.instantWheelRPM & 0xFFFF;
		cdd.speedTimestamp = speedTimestamp.getCurrentDeviceTimeMs();
		cdd.speedTimestampOverflow = speedTimestamp.hasRolloverOverflow();

		return cdd;
	}

	public BikeSpeedCadenceRawData getBikeSpeedCadenceRawData() {
		BikeSpeedCadenceRawData rcdd = new BikeSpeedCadenceRawData(mDataTime);

		rcdd.lastCadenceTime = stCBSCPage0Data.usLastCadence1024 & 0xFFFF;
		rcdd.totalCrankRevolutions = stCBSCPage0Data.usCumCadenceRevCount & 0xFFFF;
		rcdd.lastSpeedTime = stCBSCPage0Data.usLastTime1024 & 0xFFFF;
		rcdd.totalWheelRevolutions = stCBSCPage0Data.usCumSpeedRevCount & 0xFFFF;

		return rcdd;
	}

	public void reset() {
		dataInitialized = false;

		lastCadenceTime = 0;
		totalCrankRevolutions = 0;
		lastSpeedTime = 0;
		totalWheelRevolutions = 0;

		stCBSCPage0Data.reset();
		stPrevCBSCPage0Data.copyFrom(stCBSCPage0Data);
		stCalculatedData.accumWheelRevolutions = 0;
		stCalculatedData.accumSpeedTime = 0;
		stCalculatedData.instantWheelRPM = 0;
		stCalculatedData.accumCrankRevolutions = 0;
		stCalculatedData.accumCadenceTime = 0;
		stCalculatedData.instantCrankRPM = 0;

		lastSpeedDataTime = 0;
		lastCadenceDataTime = 0;

		speedTimestamp = new WFTimestamp3(64000, 1024, "");
		cadenceTimestamp = new WFTimestamp3(64000, 1024, "");
	}

	/**
	 * Initialize the member values to meaningful startup data
	 */
	public void setDefaultValues() {
		stCalculatedData.accumWheelRevolutions = 0x00000000;
		stCalculatedData.accumSpeedTime = (float) 0.00;
		stCalculatedData.instantWheelRPM = 0x0000;
		stCalculatedData.accumCrankRevolutions = 0x00000000;
		stCalculatedData.accumCadenceTime = (float) 0.00;
		stCalculatedData.instantCrankRPM = 0x00;

		dataInitialized = true;
	}

} // End Class BikeSpeedCadenceRawData

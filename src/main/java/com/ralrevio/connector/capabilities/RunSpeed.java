package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Capability for running speed plus the distance and time accumulated since the last reset.
 */
public interface RunSpeed extends Capability {
	
	/**
	 * resetRunSpeedData completes through onRunSpeedDataReset, so a listener must be registered
	 * before resetting.
	 */
	static public interface Listener {
		 public void onRunSpeedData(Data data);
		 public void onRunSpeedDataReset();
	}
	
	/**
	 * Immutable snapshot: every field is final and set once in the constructor.
	 */
	static public class Data extends Capability.Data {
		
		private final Speed speed;
		private final Speed avgSpeed;
		private final Distance accumulatedDistance;
		private final TimePeriod accumulationPeriod;
		
		/**
		 * time is the capability timestamp kept by the base class; the other values are stored as
		 * given, with no checks.
		 */
		public Data(TimeInstant time,
				Speed speed, 
				Speed avgSpeed, 
				Distance accumulatedDistance, 
				TimePeriod accumulationPeriod) {
			super(time);
			this.speed = speed;
			this.avgSpeed = avgSpeed;
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}

		public Speed getSpeed() {
			return speed;
		}

		public Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}

		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		public Speed getAvgSpeed() {
			return avgSpeed;
		}

		@Override
		public String toString() {
			return "Data [speed=" + speed + ", avgSpeed=" + avgSpeed
					+ ", accumulatedDistance=" + accumulatedDistance
					+ ", accumulationTime=" + accumulationPeriod + ", getTime()="
					+ getTime() + "]";
		}
		
	}
	
	/**
	 * Subscribe to receive updates when the capability has new data
	 * @param listener Callback
	 */
 	public void addListener(Listener listener);
 	
 	/**
 	 * Unsubscribe from data update callbacks
 	 * @param listener Previously registered callback
 	 */
 	public void removeListener(Listener listener);
 	
 	/**
 	 * @return Last received data
 	 */
 	public Data getRunSpeedData();
 	
 	/**
 	 * Reset data.  MUST call addListener() with non-null listener to get call back when method is finished
 	 */
 	public void resetRunSpeedData();
}

/*
 * Defines the wheel-revolution capability: a listener interface for new readings, an immutable
 * Data snapshot, and methods to subscribe, unsubscribe and read the last value. Each Data carries
 * the reception time passed to the base class, along with a device time, a revolution count, an
 * angular wheel speed, and an accumulated count with the period it covers.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface WheelRevs extends Capability {
	
	/**
	 * Receives each new Data object. No reset callback is declared.
	 */
	static public interface Listener {
		 public void onWheelRevsData(Data data);
	}
	
	/**
	 * Every field is final and set once in the constructor, so a snapshot can be handed to
	 * listeners without further locking.
	 */
	static public class Data extends Capability.Data {
		/**
		 * Kept separately from the time given to super, which getTime() returns.
		 */
		private final TimeInstant deviceTime;
		private final long wheelRevs;
		private final AngularSpeed wheelSpeed;
		private final long accumWheelRevs;
		private final TimePeriod accumWheelRevsPeriod;
		
		public Data(TimeInstant time, 
				TimeInstant deviceTime, 
				long wheelRevs, 
				AngularSpeed wheelSpeed,
				long accumWheelRevs,
				TimePeriod accumWheelRevsPeriod) {
			super(time);
			this.deviceTime = deviceTime;
			this.wheelRevs = wheelRevs;
			this.wheelSpeed = wheelSpeed;
			this.accumWheelRevs = accumWheelRevs;
			this.accumWheelRevsPeriod = accumWheelRevsPeriod;
		}

		public long getAccumWheelRevs() {
			return accumWheelRevs;
		}

		public TimePeriod getAccumWheelRevsPeriod() {
			return accumWheelRevsPeriod;
		}

		public TimeInstant getDeviceTime() {
			return deviceTime;
		}

		public long getWheelRevs() {
			return wheelRevs;
		}

		public AngularSpeed getWheelSpeed() {
			return wheelSpeed;
		}

		/**
		 * The labels in this text carry an "m" prefix and so differ from the getter names; text
		 * that is searched by label must use these forms.
		 */
		@Override
		public String toString() {
			return "Data [mAccumWheelRevs=" + accumWheelRevs
					+ ", mAccumWheelRevsPeriod=" + accumWheelRevsPeriod
					+ ", mDeviceTime=" + deviceTime + ", mWheelRevs=" + wheelRevs
					+ ", mWheelSpeed=" + wheelSpeed + ", getTime()=" + getTime()
					+ "]";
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
 	 * @return Last received wheel revolution data
 	 */
 	public Data getWheelRevsData();
}

package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Does not extend Capability, so Data keeps its own timestamps instead of inheriting them.
 */
public interface SpeedProvider {
	/**
	 * time and gpsTime are stored separately; the constructor does not check how they relate or
	 * order them.
	 */
	static public class Data {
		private final TimeInstant time;
		private final TimeInstant gpsTime;
		private final Speed speed;
		
		public Data(TimeInstant time, TimeInstant gpsTime, Speed speed) {
			this.time = time;
			this.gpsTime = gpsTime;
			this.speed = speed;
		}
		
		public Speed getSpeed() {
			return speed;
		}
		
		public TimeInstant getTime() {
			return time;
		}

		public TimeInstant getGpsTime() {
			return gpsTime;
		}

		@Override
		public String toString() {
			return "Data [time=" + time + ", gpsTime=" + gpsTime
					+ ", speed=" + speed + "]";
		}
		
	}
	
	static public interface Listener {
		public void onSpeedData(Data data);
	}
	
	/***
	 * Subscribe to speed updates (Will receive updates while listener is subscribed)
	 * @param listener
	 */
	public void addListener(Listener listener);
	
	/***
	 * Unsubscribe for speed updates
	 * @param listener
	 */
	public void removeListener(Listener listener);
	
	/***
	 * @return Last received speed
	 */
	public Data getSpeedData();
}

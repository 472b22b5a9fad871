package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Capability that only signals step events; it has no reset.
 */
public interface RunSteps extends Capability {
	
	static public interface Listener {
		 public void onRunStepsData(Data data);
	}
	
 	/**
 	 * Carries only the base timestamp, with no payload of its own.
 	 */
 	static public class Data extends Capability.Data {
 		public Data(TimeInstant time) {
			super(time);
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
 	public Data getRunStepsData();
}

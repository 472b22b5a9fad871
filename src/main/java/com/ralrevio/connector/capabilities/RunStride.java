package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Capability reporting stride length; it has no reset.
 */
public interface RunStride extends Capability {
	
	static public interface Listener {
		public void onRunStrideData(Data data);
	}
	
	/**
	 * Immutable snapshot of one stride length with its timestamp.
	 */
	static public class Data extends Capability.Data {

		private final Distance strideLength;

		public Data(TimeInstant time, Distance strideLength) {
			super(time);
			this.strideLength = strideLength;
		}

		public Distance getStrideLength() {
			return strideLength;
		}

		@Override
		public String toString() {
			return "Data [strideLength=" + strideLength + ", getTime()="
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
 	public Data getRunStrideData(); 
}

package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Capability for step cadence plus steps and time accumulated since the last reset.
 */
public interface RunStepRate extends Capability {
	
	/**
	 * onRunStepRateDataReset is the completion callback for resetRunStepRateData, so register
	 * before resetting.
	 */
	static public interface Listener {
		public void onRunStepRateData(Data data);
		public void onRunStepRateDataReset();
	}
	
	/**
	 * Immutable snapshot: all fields are final and set only in the constructor.
	 */
	static public class Data extends Capability.Data {
		private final Rate stepRate;
		private final Rate avgStepRate;
		/**
		 * Held as a double, so the accumulated count is not limited to whole steps.
		 */
		private final double accumulatedSteps;
		private final TimePeriod accumulationPeriod;
		
		public Data(TimeInstant time, 
				Rate stepRate, 
				Rate avgStepRate, 
				double accumulatedSteps, 
				TimePeriod accumulationPeriod) {
			super(time);
			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}

		public Rate getStepRate() {
			return stepRate;
		}

		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}

		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		public Rate getAvgStepRate() {
			return avgStepRate;
		}

		@Override
		public String toString() {
			// accumulatedSteps goes through sDecimalFormat rather than raw double concatenation.
			return "RunStepRate.Data [stepRate=" + stepRate + ", accumulatedSteps=" + sDecimalFormat.format(accumulatedSteps)
					+ ", accumulationPeriod=" + accumulationPeriod + ", getTime()=" + getTime() + "]";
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
 	public Data getRunStepRateData();
 	
 	/**
 	 * Reset data.  MUST call addListener() with non-null listener to get call back when method is finished
 	 */
 	public void resetRunStepRateData();
}

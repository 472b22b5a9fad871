package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunDistance extends Capability {

    /**
     * Totals since the last reset; the period is the time over which the distance built up.
     */
    public static class Data extends Capability.Data {

        private final Distance accumulatedDistance;
        private final TimePeriod accumulationPeriod;

        /**
         * Arguments are stored as given; either may be null.
         */
        public Data(TimeInstant time, Distance accumulatedDistance, TimePeriod accumulationPeriod) {
            super(time);

            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
        }

        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        public String toString() {
            return "RunDistance.Data [accumulatedDistance=" + accumulatedDistance
                    + ", accumulationPeriod=" + accumulationPeriod + ", getTime()=" + getTime()
                    + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(RunDistance.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(RunDistance.Listener listener);

    /**
     * Returns the latest data received, may return null
     * before the first {@link RunDistance.Listener#onRunDistanceData(Data)}
     * event has been posted.
     */
    public RunDistance.Data getRunDistanceData();

    /**
     * Resets the total accumulation to zero.
     * 
     * @see RunDistance.Listener#onRunDistanceDataReset()
     */
    public void resetRunDistanceData();

    /**
     * A reset arrives as its own call, separate from data and carrying no values.
     */
    public interface Listener {

        void onRunDistanceData(RunDistance.Data data);

        /**
         * Called in response to a resetRunDistanceData(),
         * the data accumulation values have been reset to zero.
         */
        void onRunDistanceDataReset();
    }

}

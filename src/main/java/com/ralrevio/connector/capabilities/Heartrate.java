package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface Heartrate extends Capability {

    public static class Data extends Capability.Data {

        private final Rate heartrate;
        /**
         * Kept separate from the instantaneous rate; both are stored as given.
         */
        private final Rate avgHeartrate;
        /**
         * A double, so it can hold a fractional count.
         */
        private final double accumulatedBeats;
        private final TimePeriod accumulationPeriod;

        public Data(TimeInstant time, Rate heartrate, Rate avgHeartrate, double accumulatedBeats,
                TimePeriod accumulationPeriod) {
            super(time);

            this.heartrate = heartrate;
            this.avgHeartrate = avgHeartrate;
            this.accumulatedBeats = accumulatedBeats;
            this.accumulationPeriod = accumulationPeriod;
        }

        /**
         * Narrows the count to float, so large counts lose precision; getAccumulatedBeats returns
         * the full double.
         */
        public float getAccumBeatCount() {
            return (float) accumulatedBeats;
        }

        /**
         * Returns the same value as getAccumulationPeriod.
         */
        public TimePeriod getAccumBeatCountPeriod() {
            return accumulationPeriod;
        }

        public double getAccumulatedBeats() {
            return accumulatedBeats;
        }

        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        public Rate getAvgHeartrate() {
            return avgHeartrate;
        }

        public Rate getHeartrate() {
            return heartrate;
        }

        /**
         * Rounds to the nearest whole beat: 72.5 per minute gives 73, and 72.4 gives 72. Throws
         * NullPointerException if heartrate is null.
         */
        public int getHeartrateBpm() {
            return (int) Math.round(heartrate.asEventsPerMinute());
        }

        @Override
        public String toString() {
            return "Heartrate.Data [heartrate=" + heartrate + ", avgHeartrate=" + avgHeartrate
                    + ", accumulatedBeats=" + accumulatedBeats + ", accumulationPeriod="
                    + accumulationPeriod + ", getTime()=" + getTime() + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(Heartrate.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(Heartrate.Listener listener);

    /**
     * Returns the latest data received, may return null
     * before the first {@link Heartrate.Listener#onHeartrateData(Data)}
     * event has been posted.
     */
    public Heartrate.Data getHeartrateData();

    /**
     * Resets the total accumulation to zero.
     * 
     * @see Heartrate.Listener#onHeartrateDataReset()
     */
    public void resetHeartrateData();

    public interface Listener {

        void onHeartrateData(Heartrate.Data data);

        /**
         * Called in response to a resetHeartrateData(),
         * the data accumulation values have been reset to zero.
         */
        void onHeartrateDataReset();

    }

}

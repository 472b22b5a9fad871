/*
 * Describes crank revolution data: a per-update revolution count and crank speed, plus a running
 * revolution total with the period it covers. Each record holds both a receive time and a device
 * time. The CrankRevs interface itself does not extend Capability, although its Data extends
 * Capability.Data. Listeners get updates through onCrankRevsData, and getCrankRevsData returns the
 * latest record or null.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface CrankRevs {

    public static class Data extends Capability.Data {

        private final TimeInstant deviceTime;
        private final int crankRevs;
        private final AngularSpeed crankSpeed;
        /**
         * Held as a long, so the running total can go past the int limit of 2,147,483,647 that
         * bounds crankRevs.
         */
        private final long accumCrankRevs;
        private final TimePeriod accumCrankRevsPeriod;

        /**
         * Two times are kept: time goes to the superclass and deviceTime is stored here. Neither
         * is checked or converted against the other.
         */
        public Data(TimeInstant time, TimeInstant deviceTime, int crankRevs,
                AngularSpeed crankSpeed, long accumCrankRevs, TimePeriod accumCrankRevsPeriod) {
            super(time);

            this.deviceTime = deviceTime;
            this.crankRevs = crankRevs;
            this.crankSpeed = crankSpeed;
            this.accumCrankRevs = accumCrankRevs;
            this.accumCrankRevsPeriod = accumCrankRevsPeriod;
        }

        public long getAccumCrankRevs() {
            return accumCrankRevs;
        }

        public TimePeriod getAccumCrankRevsPeriod() {
            return accumCrankRevsPeriod;
        }

        public int getCrankRevs() {
            return crankRevs;
        }

        public AngularSpeed getCrankSpeed() {
            return crankSpeed;
        }

        public TimeInstant getDeviceTime() {
            return deviceTime;
        }

        @Override
        public String toString() {
            return "Data [mAccumCrankRevs=" + accumCrankRevs + ", mAccumCrankRevsPeriod="
                    + accumCrankRevsPeriod + ", mCrankRevs=" + crankRevs + ", mCrankSpeed="
                    + crankSpeed + ", mDeviceTime=" + deviceTime + ", getTime()=" + getTime()
                    + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(CrankRevs.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(CrankRevs.Listener listener);

    /**
     * Returns the latest crank revolution/speed data received
     * or null. 
     * 
     */
    public CrankRevs.Data getCrankRevsData();

    public interface Listener {

        void onCrankRevsData(CrankRevs.Data data);

    }

}

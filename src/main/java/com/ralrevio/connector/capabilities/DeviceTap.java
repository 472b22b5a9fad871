package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface DeviceTap extends Capability {

    public static enum TapType {

        SINGLE,

        DOUBLE,

        ;
    }

    /**
     * One sample for a single tap type. SINGLE and DOUBLE counts are kept apart, because the
     * getter and reset each take a type.
     */
    public static class Data extends Capability.Data {

        private final TapType tapType;

        /**
         * Running count of taps of this type; resetDeviceTapData sets it back to zero.
         */
        private final long accumulatedTaps;

        public Data(TimeInstant time, TapType tapType, long accumulatedTaps) {
            super(time);

            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        public TapType getTapType() {
            return tapType;
        }

        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @Override
        public String toString() {
            return "DeviceTap.Data [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
        }
    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(DeviceTap.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(DeviceTap.Listener listener);

    /**
     * Returns the latest device tap data, may be null.
     * @param tapType the type of tap for which we want data.
     */
    public DeviceTap.Data getDeviceTapData(DeviceTap.TapType tapType);

    /**
     * Reset the tap data to zero, fire new data.
     * @param tapType the type of tap which we want to reset.
     */
    public void resetDeviceTapData(DeviceTap.TapType tapType);

    public interface Listener {

        void onDeviceTapData(DeviceTap.Data data);

        /**
         * Carries only the type that was reset, with no new Data.
         */
        void onDeviceTapDataReset(DeviceTap.TapType tapType);

    }

}

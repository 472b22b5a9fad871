package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Listeners get each new reading, and the getter keeps only the latest one.
 */
public interface Battery extends Capability {

    /**
     * UNKNOWN is a level in its own right, separate from the null Data returned before any
     * reading.
     */
    public enum BatteryLevel {

        CRITICAL,

        LOW,

        GOOD,

        UNKNOWN,

    }

    /**
     * Immutable snapshot; the level is stored as given, including null.
     */
    public static class Data extends Capability.Data {

        private final BatteryLevel batteryLevel;

        public Data(TimeInstant time, BatteryLevel batteryLevel) {
            super(time);

            this.batteryLevel = batteryLevel;
        }

        public BatteryLevel getBatteryLevel() {
            return batteryLevel;
        }

        @Override
        public String toString() {
            return "Data [batteryLevel=" + batteryLevel + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(Battery.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(Battery.Listener listener);

    /**
     * Returns the latest battery data or null if no data has been received yet.
     * @return
     */
    public Battery.Data getBatteryData();

    /**
     * Requests a read of the battery data.
     */
    public boolean sendReadBatteryData();

    public interface Listener {

        void onBatteryData(Battery.Data batteryData);

    }

}

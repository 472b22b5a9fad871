/*
 * Defines the basic bike power capability: a timestamped instantaneous power value, a listener
 * callback for each update, and a getter for the latest one. Its Data is the base class of
 * BikePedalPowerBalance.Data, so balance and contribution records also reach code that expects
 * plain power data.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePower extends Capability {

    public static class Data extends Capability.Data {

        private final Power instantaneousPower;

        public Data(TimeInstant time, Power instantaneousPower) {
            super(time);

            this.instantaneousPower = instantaneousPower;
        }

        public Power getInstantaneousPower() {
            return instantaneousPower;
        }

        @Override
        public String toString() {
            // Prints only the power and the time. The balance and contribution subclasses override
            // this method to add their own values.
            return "BikePower.Data [instantaneousPower=" + instantaneousPower + ", getTime()="
                    + getTime() + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(Listener listener);

    /**
     * Returns the latest bike power data received (or null).
     */
    public Data getBikePowerData();

    public interface Listener {

        void onBikePowerData(Data data);

    }

}

/*
 * Extends the bike power record with a pedal power balance percentage, so one Data carries both
 * the total instantaneous power and its split. Because Data subclasses BikePower.Data, code
 * written against BikePower.Data accepts it, and BikePedalPowerContribution builds on it further.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePedalPowerBalance extends Capability {

    public static class Data extends BikePower.Data {

        /**
         * Stored as given, with no clamp to 0–100. BikePedalPowerContribution reads this value as
         * the left pedal's share of the total.
         */
        private final float pedalPowerBalancePercent;

        public Data(TimeInstant time, Power instantaneousPower, float pedalPowerBalancePercent) {
            super(time, instantaneousPower);

            this.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }

        public float getPedalPowerBalancePercent() {
            return pedalPowerBalancePercent;
        }

        @Override
        public String toString() {
            return "BikePedalPowerBalance.Data [pedalPowerBalancePercent="
                    + pedalPowerBalancePercent + ", getInstantaneousPower()="
                    + getInstantaneousPower() + ", getTime()=" + getTime() + "]";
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
     * Returns the latest bike pedal power balance data received (or null).
     */
    public Data getBikePedalPowerBalanceData();

    public interface Listener {

        void onBikePedalPowerBalanceData(Data data);

    }

}

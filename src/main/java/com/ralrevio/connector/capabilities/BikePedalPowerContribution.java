/*
 * Derives per-pedal power from a total power reading and a balance percentage, reading the
 * percentage as the left pedal's share and its complement as the right pedal's. Data adds no
 * fields: every getter computes its result from the inherited instantaneous power and balance. As
 * a result, left and right always add back to the total, up to floating-point rounding. Listeners
 * receive Data through onBikePedalPowerContributionData, and getBikePedalPowerContributionData
 * returns the latest record.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikePedalPowerContribution extends Capability {

    public static class Data extends BikePedalPowerBalance.Data {

        public Data(TimeInstant time, Power instantaneousPower, float pedalPowerBalancePercent) {
            super(time, instantaneousPower, pedalPowerBalancePercent);
        }

        /**
         * Left watts are the total times the percent over 100. For example, 250 W at 52 % gives
         * 250 × 52 / 100 = 130 W. Dereferencing a null instantaneous power throws a
         * NullPointerException.
         */
        public Power getLeftPedalPowerContribution() {
            return Power.fromWatts(getInstantaneousPower().asWatts() * getPedalPowerBalancePercent()
                    / 100.0);
        }

        public float getLeftPedalPowerContributionPercent() {
            return getPedalPowerBalancePercent();
        }

        /**
         * Right watts use the complement of the percent. The same 250 W at 52 % gives 250 × 48 /
         * 100 = 120 W, so left plus right returns the 250 W total.
         */
        public Power getRightPedalPowerContribution() {
            return Power.fromWatts(getInstantaneousPower().asWatts()
                    * (100.0 - getPedalPowerBalancePercent()) / 100.0);
        }

        public float getRightPedalPowerContributionPercent() {
            return 100 - getPedalPowerBalancePercent();
        }

        @Override
        public String toString() {
            return "BikePedalPowerContribution.Data [getLeftPedalPowerContribution()="
                    + getLeftPedalPowerContribution()
                    + ", getLeftPedalPowerContributionPercent()="
                    + getLeftPedalPowerContributionPercent()
                    + ", getRightPedalPowerContribution()=" + getRightPedalPowerContribution()
                    + ", getRightPedalPowerContributionPercent()="
                    + getRightPedalPowerContributionPercent() + ", getPedalPowerBalancePercent()="
                    + getPedalPowerBalancePercent() + ", getInstantaneousPower()="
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
     * Returns the latest bike pedal power contribution data received (or null).
     */
    public Data getBikePedalPowerContributionData();

    public interface Listener {

        void onBikePedalPowerContributionData(Data data);

    }

}

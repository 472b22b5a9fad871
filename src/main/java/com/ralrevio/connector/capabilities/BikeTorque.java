/*
 * Describes a capability that reports torque accumulated over a period, tagged with the crank, the
 * wheel or an unknown source. Listeners get each record via onBikeTorqueData, and
 * getBikeTorqueData returns the latest one. Because the accumulated torque travels with its
 * accumulation period, a consumer can relate the total to the window it covers without keeping
 * earlier samples.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

public interface BikeTorque extends Capability {

    public enum TorqueSource {
        CRANK,

        UNKNOWN,

        WHEEL,
    }

    public static class Data extends Capability.Data {

        private final Torque accumulatedTorque;

        private final TorqueSource accumulatedTorqueSource;

        private final TimePeriod accumulatedTorquePeriod;

        /**
         * The constructor takes the period before the source, the reverse of the field declaration
         * order. Positional callers must follow this parameter list.
         */
        public Data(TimeInstant time, Torque accumulatedTorque, TimePeriod accumulatedTorquePeriod,
                TorqueSource accumulatedTorqueSource) {
            super(time);

            this.accumulatedTorque = accumulatedTorque;
            this.accumulatedTorqueSource = accumulatedTorqueSource;
            this.accumulatedTorquePeriod = accumulatedTorquePeriod;
        }

        public Torque getAccumulatedTorque() {
            return accumulatedTorque;
        }

        public TimePeriod getAccumulatedTorquePeriod() {
            return accumulatedTorquePeriod;
        }

        public TorqueSource getAccumulatedTorqueSource() {
            return accumulatedTorqueSource;
        }

        @Override
        public String toString() {
            // Leaves out the accumulation period and the time, so logged strings show only the
            // torque and its source.
            return "Data [accumulatedTorque=" + accumulatedTorque + ", accumulatedTorqueSource="
                    + accumulatedTorqueSource + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(BikeTorque.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(BikeTorque.Listener listener);

    /**
     * Returns the latest bike torque data received (or null).
     */
    public BikeTorque.Data getBikeTorqueData();

    public interface Listener {

        void onBikeTorqueData(BikeTorque.Data data);

    }

}

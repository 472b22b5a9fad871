package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikeEnergy extends Capability {

    /**
     * Immutable; the energy is stored as given and may be null.
     */
    public static class Data extends Capability.Data {

        /**
         * A running total rather than a value for one interval.
         */
        private final Energy accumulatedEnergy;

        public Data(TimeInstant time, Energy accumulatedEnergy) {
            super(time);

            this.accumulatedEnergy = accumulatedEnergy;
        }

        public Energy getAccumulatedEnergy() {
            return accumulatedEnergy;
        }

        @Override
        public String toString() {
            return "Data [accumulatedEnergy=" + accumulatedEnergy + "]";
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
     * Returns the latest bike energy data received (or null).
     */
    public Data getBikeEnergyData();

    /**
     * Called with each new energy reading; the getter returns the same latest value, or null
     * before the first.
     */
    public interface Listener {

        void onBikeEnergyData(Data data);

    }

}

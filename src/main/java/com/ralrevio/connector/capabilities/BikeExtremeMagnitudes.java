/*
 * Describes a capability that carries minimum and maximum values for three measured quantities
 * (angle, force and torque) in one timestamped record. Listeners registered through addListener
 * receive each record via onBikeExtremeMagnitudesData, and getBikeExtremeMagnitudesData returns
 * the most recent one for callers that poll instead. All six values arrive in the same Data
 * object, so a consumer reads them as one set rather than combining separate updates.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Torque;

public interface BikeExtremeMagnitudes extends Capability {

    public static class Data extends Capability.Data {

        /**
         * Each max/min pair is held as two separate fields. Nothing here checks that a max is not
         * below its min or that any value is non-null.
         */
        private final Angle extremeAngleMagnitudeMax;
        private final Angle extremeAngleMagnitudeMin;
        private final Force extremeForceMagnitudeMax;
        private final Force extremeForceMagnitudeMin;
        private final Torque extremeTorqueMagnitudeMax;
        private final Torque extremeTorqueMagnitudeMin;

        /**
         * Within each quantity the parameters run max then min, in the order angle, force, torque.
         * Two adjacent parameters share a type, so swapping them still compiles, and positional
         * callers must keep this order.
         */
        public Data(TimeInstant time, Angle extremeAngleMagnitudeMax,
                Angle extremeAngleMagnitudeMin, Force extremeForceMagnitudeMax,
                Force extremeForceMagnitudeMin, Torque extremeTorqueMagnitudeMax,
                Torque extremeTorqueMagnitudeMin) {
            super(time);

            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }

        public Angle getExtremeAngleMagnitudeMax() {
            return extremeAngleMagnitudeMax;
        }

        public Angle getExtremeAngleMagnitudeMin() {
            return extremeAngleMagnitudeMin;
        }

        public Force getExtremeForceMagnitudeMax() {
            return extremeForceMagnitudeMax;
        }

        public Force getExtremeForceMagnitudeMin() {
            return extremeForceMagnitudeMin;
        }

        public Torque getExtremeTorqueMagnitudeMax() {
            return extremeTorqueMagnitudeMax;
        }

        public Torque getExtremeTorqueMagnitudeMin() {
            return extremeTorqueMagnitudeMin;
        }

        /**
         * Lists all six extremes but leaves out the time inherited from Capability.Data.
         */
        @Override
        public String toString() {
            return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax
                    + ", extremeAngleMagnitudeMin=" + extremeAngleMagnitudeMin
                    + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
                    + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin
                    + ", extremeTorqueMagnitudeMax=" + extremeTorqueMagnitudeMax
                    + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(BikeExtremeMagnitudes.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(BikeExtremeMagnitudes.Listener listener);

    /**
     * Returns the latest Extreme Magnitude data
     * @return
     */
    public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData();

    public interface Listener {

        void onBikeExtremeMagnitudesData(BikeExtremeMagnitudes.Data extremeMagnitudeData);

    }

}

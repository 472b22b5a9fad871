/*
 * Defines a capability that reports a top and a bottom crank dead-spot angle together, stamped
 * with a receive time. Implementations hand each new record to registered Listener instances and
 * keep the latest one for polling through getBikeDeadSpotAnglesData. The fields of Data are final,
 * so one record can be passed to every listener without being changed.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;

public interface BikeDeadSpotAngles extends Capability {

    public static class Data extends Capability.Data {

        private final Angle topDeadSpotAngle;

        private final Angle bottomDeadSpotAngle;

        /**
         * Both angles are stored exactly as passed, with no range or null check, so either getter
         * can return null if the caller supplied one.
         */
        public Data(TimeInstant time, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
            super(time);

            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        public Angle getTopDeadSpotAngle() {
            return topDeadSpotAngle;
        }

        public Angle getBottomDeadSpotAngle() {
            return bottomDeadSpotAngle;
        }

        @Override
        public String toString() {
            return "Data [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle="
                    + bottomDeadSpotAngle + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(BikeDeadSpotAngles.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(BikeDeadSpotAngles.Listener listener);

    /**
     * Returns the latest Dead Spot Angle data
     * @return
     */
    public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData();

    public interface Listener {

        void onBikeDeadSpotAnglesData(BikeDeadSpotAngles.Data deadSpotAngleData);

    }

}

/*
 * Defines a running motion capability. Each record combines a device time, a motion count, a step
 * rate, motion power on three axes, average ground contact time and average vertical oscillation.
 * Consumers either register a Listener, which gets each record plus a notice after a reset, or
 * poll getRunMotionData, which can be null before the first record. A call to resetRunMotionData
 * is answered through onRunMotionDataReset.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunMotion extends Capability {

    public static class Data extends Capability.Data {

        /**
         * Kept alongside the receive time held by the superclass. The two are stored
         * independently, with no conversion between them.
         */
        private final TimeInstant deviceTime;

        /**
         * A long, so the count can pass the int limit of 2,147,483,647 without wrapping.
         */
        private final long motionCount;

        private final Rate stepRate;

        /**
         * The three axis values are plain doubles with no unit type, unlike the other measured
         * fields. Their scale is set by whoever builds the record.
         */
        private final double motionPowerX;

        private final double motionPowerY;

        private final double motionPowerZ;

        private final TimePeriod avgGroundContactTime;

        private final Distance avgVerticalOscillation;

        /**
         * Takes nine positional arguments, three of them adjacent doubles for X, Y and Z. Swapping
         * the axes still compiles, so callers must keep the X, Y, Z order.
         */
        public Data(TimeInstant time, TimeInstant deviceTime, long motionCount, Rate stepRate,
                double motionPowerX, double motionPowerY, double motionPowerZ,
                TimePeriod avgGroundContactTime, Distance avgVerticalOscillation) {
            super(time);

            this.deviceTime = deviceTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.motionPowerX = motionPowerX;
            this.motionPowerY = motionPowerY;
            this.motionPowerZ = motionPowerZ;

            this.avgGroundContactTime = avgGroundContactTime;
            this.avgVerticalOscillation = avgVerticalOscillation;
        }

        public TimeInstant getDeviceTime() {
            return deviceTime;
        }

        public long getMotionCount() {
            return motionCount;
        }

        public Rate getStepRate() {
            return stepRate;
        }

        public double getMotionPowerX() {
            return motionPowerX;
        }

        public double getMotionPowerY() {
            return motionPowerY;
        }

        public double getMotionPowerZ() {
            return motionPowerZ;
        }

        public TimePeriod getAvgGroundContactTime() {
            return avgGroundContactTime;
        }

        public Distance getAvgVerticalOscillation() {
            return avgVerticalOscillation;
        }

        @Override
        public String toString() {
            // Prints the step rate under the label cadence.
            return "Data [deviceTime=" + deviceTime + ", motionCount=" + motionCount
                    + ", cadence=" + stepRate + ", motionPowerX=" + motionPowerX
                    + ", motionPowerY=" + motionPowerY + ", motionPowerZ=" + motionPowerZ
                    + ", avgGroundContactTime=" + avgGroundContactTime
                    + ", avgVerticalOscillation=" + avgVerticalOscillation + ", getTime()="
                    + getTime() + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(RunMotion.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(RunMotion.Listener listener);

    /**
     * Returns the latest data received, may return null
     * before the first {@link RunMotion.Listener#onRunMotionData(Data)}
     * event has been posted.
     */
    public RunMotion.Data getRunMotionData();

    /**
     * Resets the total accumulation to zero.
     * 
     * @see RunMotion.Listener#onRunMotionDataReset()
     */
    public void resetRunMotionData();

    public interface Listener {

        void onRunMotionData(RunMotion.Data data);

        /**
         * Called in response to a resetRunMotionData(),
         * the data accumulation values have been reset to zero.
         */
        void onRunMotionDataReset();
    }

}

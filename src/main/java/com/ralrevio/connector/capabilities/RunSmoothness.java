package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface RunSmoothness extends Capability {

    public static class Data extends Capability.Data {

        private final double smoothness;
        /**
         * Derived from smoothness but stored as given, so nothing here keeps the two consistent.
         */
        private final int color;

        public Data(TimeInstant time, double smoothness, int color) {
            super(time);

            this.smoothness = smoothness;
            this.color = color;
        }

        /**
         * @return the smoothness of the runner.
         */
        public double getSmoothness() {
            return smoothness;
        }

        /**
         * @return a color code derived from the smoothness factor.
         */
        public int getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "RunSmoothness.Data [smoothness=" + smoothness + ", color=" + color + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    void removeListener(Listener listener);

    /**
     * Returns TRUE if this capability is enabled.
     */
    boolean isSmoothnessEnables();

    /**
     * Enable smoothness calculations.
     * Can send a SpeedProvider object to provide speed information.
     */
    void enableSmoothness();
    /**
     * This overload takes a speed source; the form without arguments takes none.
     */
    void enableSmoothness(SpeedProvider speedProvider);

    /**
     * Disable the smoothness calculations.
     */
    void disableSmoothness();

    /**
     * Returns the latest data received, may return null
     * before the first {@link RunSmoothness.Listener#onRunSmoothnessData(Data)}
     * event has been posted.
     */
    Data getRunSmoothnessData();

    /**
     * Only data events arrive here; unlike the other run capabilities, there is no reset callback.
     */
    interface Listener {

        void onRunSmoothnessData(Data data);
    }

}

package com.ralrevio.connector.data;

/**
 * Fixed settings the sensor data classes format their values with.
 */
public class DisplaySettings {

    private static final int STALE_DATA_TIMEOUT_SEC = 5;

    private static final float BIKE_COASTING_TIMEOUT_SEC = 3.0f;

    /** Metres, a 700x23c road wheel. */
    private static final float BIKE_WHEEL_CIRCUMFERENCE_M = 2.096f;

    public int getStaleDataTimeout() {
        return STALE_DATA_TIMEOUT_SEC;
    }

    public String getStaleDataString() {
        return "--";
    }

    public float getBikeCoastingTimeoutSec() {
        return BIKE_COASTING_TIMEOUT_SEC;
    }

    public float getBikeWheelCircumference() {
        return BIKE_WHEEL_CIRCUMFERENCE_M;
    }

    public boolean useMetricUnits() {
        return true;
    }
}

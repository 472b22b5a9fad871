package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

/** 
 * types of data the speed and cadence bike sensor can send
 */
public class BikeSpeedCadenceData extends SensorData {

    private static final Logger logger = new Logger(BikeSpeedCadenceData.class);

    public boolean speedSupported;
    public long accumCrankRevolutions;
    public float accumCadenceTime;
    public long cadenceTimestamp;
    public int instantCrankRPM;
    public boolean cadenceTimestampOverflow;  // true if cadenceTimestamp has overflowed
    public long accumWheelRevolutions;
    public float accumSpeedTime;
    public long speedTimestamp;
    public boolean speedTimestampOverflow;    // true if speedTimestamp has overflowed
    public int instantWheelRPM;
    /**
     * Private and final, unlike in BikePowerData. They are fixed at construction and read only by
     * the coasting checks.
     */
    private final long lastWheelDataTime;
    private final long lastCadenceDataTime;

    /**
     * Constructor 
     * @param dataTime the time data was received
     * @param lastWheelDataTime the lastWheelDataTime value
     * @param lastCadenceDataTime the lastCadenceDataTime value
     */
    public BikeSpeedCadenceData(long dataTime, long lastWheelDataTime, long lastCadenceDataTime) {
        super(dataTime);
        this.lastWheelDataTime = lastWheelDataTime;
        this.lastCadenceDataTime = lastCadenceDataTime;
    }

    /**
     * Get a custom value indicating that the sensor can report speed data
     * @return if the device support speed
     */
    public boolean isSpeedSupported() {
        return speedSupported;
    }

    /**
     * Returns a formatted string for the current cadence.
     * @param includeUnits if you want units appended
     * @return a formatted string for the current cadence
     */
    public String getFormattedCadence(boolean includeUnits) {
        String result = "";

        final long now = System.currentTimeMillis();
        // Age in seconds: data received 2500 ms ago gives 2.5 s. It counts as coasting only when
        // strictly above the timeout.
        final float timeSinceLastCadenceDataSec = (now - lastCadenceDataTime) / 1000.0f;
        // Uses the configured timeout alone, with no cadence-based extension like
        // BikePowerData.isCoasting.
        final boolean coasting = timeSinceLastCadenceDataSec > getSettings().getBikeCoastingTimeoutSec();

        if (coasting) {
            logger.v("getFormattedCadence coasting", now, lastCadenceDataTime, timeSinceLastCadenceDataSec,
                    getSettings().getBikeCoastingTimeoutSec());
            result = getSettings().getStaleDataString();
        } else {
            result = Integer.toString(instantCrankRPM);
            if (includeUnits) {
                result += " RPM";
            }
            logger.v("getFormattedCadence", result);
        }
        return result;
    }

    /**
     * Returns a formatted string for distance.
     * @param includeUnits if you want units appended
     * @return a formatted string for distance
     */
    public String getFormattedDistance(boolean includeUnits) {
        // Circumference is in metres, as in BikePowerData. Example: 500 revolutions of 2.0 m give
        // 1.00 km.
        final double distanceKilometers = accumWheelRevolutions * getSettings().getBikeWheelCircumference() / 1000.0;

        double distance;
        final boolean brit = !getSettings().useMetricUnits();

        if (! brit) {
            distance = distanceKilometers;
        } else {
            distance = WFUtility.kilometersToMiles(distanceKilometers);
        }

        DecimalFormat df = new DecimalFormat("0.00");
        String result = df.format(distance);

        if (includeUnits) {
            // Re-reads the setting rather than using brit, so the number and the unit agree only
            // while both reads return the same value.
            if (getSettings().useMetricUnits()) {
                result += " km";
            } else {
                result += " mi";
            }
        }
        return result;
    }

    /**
     * Returns a formatted string for the current speed.
     * @param includeUnits if you want units appended
     * @return a formatted string for the current speed
     */
    public String getFormattedSpeed(boolean includeUnits) {
        String result = "";

        final float timeSinceLastWheelDataSec = (System.currentTimeMillis() - lastWheelDataTime) / 1000.0f;
        final boolean coasting = timeSinceLastWheelDataSec > getSettings().getBikeCoastingTimeoutSec(); 

        if (coasting) {
            result = getSettings().getStaleDataString();
        } else {
            final double wheelCircumference = getSettings().getBikeWheelCircumference();
            // accurate linear speed calculation
            final double kilometersPerHour = instantWheelRPM * 0.06 * wheelCircumference;

            double speed;
            String units;
            if (! getSettings().useMetricUnits()) {
                speed = WFUtility.kilometersToMiles(kilometersPerHour);
                units = "MPH";
            } else {
                speed = kilometersPerHour;
                units = "km/h";
            }

            DecimalFormat df = new DecimalFormat("0.0");
            result = df.format(speed);
            if (includeUnits) {
                result += " " + units;
            }
        }
        return result;
    }

    /**
     * Reset the accumulated data
     */
    public void reset() {
        accumCrankRevolutions = 0;
        accumCadenceTime = 0;
        instantCrankRPM = 0;
        cadenceTimestamp = 0;
        cadenceTimestampOverflow = false;
        accumWheelRevolutions = 0;
        accumSpeedTime = 0;
        instantWheelRPM = 0;
        speedTimestamp = 0;
        speedTimestampOverflow = false;
    }
}

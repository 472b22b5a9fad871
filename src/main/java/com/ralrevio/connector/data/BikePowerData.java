package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

/** 
 * types of data the Bike Power sensor can send
 */
public class BikePowerData extends SensorData {

    private static final Logger logger = new Logger(BikePowerData.class);

    /**
     * Subclasses such as BTLEBikePowerData overwrite this default after calling super.
     */
    public HardwareConnectorTypes.BikePowerType sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_UNIDENTIFIED;
    public boolean crankRevolutionSupported;
    public boolean wheelRevolutionSupported;

    public long crankRevolutions;
    public int instantCadence;
    public long crankTime;
    public int instantPower;
    public double accumulatedTorque;
    public long accumulatedTime; // ms
    public long accumulatedEventCount;
    public double accumulatedPower;
    public long accumulatedTimestamp;
    public long wheelRevolutions;
    public long wheelTime;
    public long wheelTimestamp;
    public int instantWheelRPM;
    public long crankTimestamp;
    public boolean wheelTimestampOverflow; // true if wheelTimestamp has rolled over since last data
    public boolean crankTimestampOverflow; // true if crankTimestamp has rolled over since last data
    public boolean accumulatedTimestampOverflow; // true if accumulatedTimestamp has rolled over since last data
    /**
     * Final, so the staleness timing is fixed per instance. Both times are compared with
     * System.currentTimeMillis, so they must be epoch milliseconds.
     */
    public final long lastWheelDataTime; // the time we last got data from the bike power when wheel speed supported
    public final long lastCadenceDataTime; // the time we last got data from the bike power when the cadence supported

    /**
     * Constructor 
     * @param dataTime time data was received
     * @param lastWheelDataTime the lastWheelDataTime
     * @param lastCadenceDataTime the lastCadenceDataTime
     */
    public BikePowerData(long dataTime, long lastWheelDataTime, long lastCadenceDataTime) {
        super(dataTime);
        this.lastWheelDataTime = lastWheelDataTime;
        this.lastCadenceDataTime = lastCadenceDataTime;
    }

    /**
     * Returns a formatted string for the distance.
     * @param includeUnits if you want units appended
     * @return a formatted string for the distance
     */
    public String formattedDistance(boolean includeUnits) {

        // Circumference is taken in metres: revolutions times metres divided by 1000 gives km.
        // Example: 1000 revolutions of 2.1 m give 2.10 km.
        final double distanceKilometers = wheelRevolutions * getSettings().getBikeWheelCircumference() / 1000.0;
        final boolean brit = !getSettings().useMetricUnits();
        double distance;
        String units;

        if (! brit) {
            distance = distanceKilometers;
            units = "km";
        } else {
            distance = WFUtility.kilometersToMiles(distanceKilometers);
            units = "mi";
        }

        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(distance) + (includeUnits ? " " + units : "");
    }

    /**
     * Return a formatted string for speed.
     * @param includeUnits if you want units appended
     * @return formatted string for speed
     */
    public String formattedSpeed(boolean includeUnits) {

        String result = "";

        // Only the age of the wheel data decides staleness here; isDataStale is not consulted,
        // unlike formattedPower.
        final float timeSinceLastWheelDataSec = (System.currentTimeMillis() - lastWheelDataTime) / 1000.0f;
        // The comparison is strict, so data exactly at the timeout still shows a speed.
        final boolean coasting = timeSinceLastWheelDataSec > getSettings().getBikeCoastingTimeoutSec();

        if (coasting) {
            result = getSettings().getStaleDataString();
        } else {
            final double wheelCircumference = getSettings().getBikeWheelCircumference();
            // accurate linear speed calculation
            final double speedKph = instantWheelRPM * 0.06 * wheelCircumference;

            double speed;
            String units;
            if (getSettings().useMetricUnits()) {
                speed = speedKph;
                units = "km/h";
            } else {
                speed = WFUtility.kilometersToMiles(speedKph);
                units = "MPH";
            }

            DecimalFormat df = new DecimalFormat("0.0");
            result = df.format(speed) + (includeUnits ? " " + units : "");
        }
        return result;
    }

    /**
     * Return the speed in kph
     * @return speed in kph
     */
    public double getSpeedKph() {
        // No coasting check here, so the last wheel RPM is returned even after wheel data stops
        // arriving.
        return instantWheelRPM * 0.06 * getSettings().getBikeWheelCircumference();
    }

    /**
     * Return the speed in mph
     * @return speed in mph
     */
    public double getSpeedMph() {
        return WFUtility.kilometersToMiles(getSpeedKph());
    }

    /**
     * Return a formatted string for power.
     * @param includeUnits if you want units appended
     * @return a formatted string for power
     */
    public String formattedPower(boolean includeUnits) {

        String result = "";
        final boolean staleData = isDataStale();
        if (staleData) {
            result = getSettings().getStaleDataString();
        } else {
            result = "" + instantPower + (includeUnits ? " watts" : "");
        }
        return result;
    }

    /**
     * Return a formatted string for cadence.
     * @param includeUnits if you want units appended
     * @return a formatted string for cadence
     */
    public String formattedCadence(boolean includeUnits) {

        String result = "";
        final boolean coasting = isCoasting();
        final boolean staleData = isDataStale();
        // Either condition alone replaces the cadence with the stale-data string.
        if (coasting || staleData) {
            logger.v("formattedCadence coasting", coasting, "stale", staleData);
            result = getSettings().getStaleDataString();
        } else {
            result = "" + instantCadence + (includeUnits ? " RPM" : "");
            logger.v("formattedCadence", result);
        }
        return result;
    }

    /**
     * Determine if we are currently coasting
     * @return if we are coasting
     */
    public boolean isCoasting() {

        final float coastingTimeoutSec = getSettings().getBikeCoastingTimeoutSec();
        boolean retVal = false;
        final long now = System.currentTimeMillis();
        final float timeSinceLastCadenceDataSec = (now - lastCadenceDataTime) / 1000.0f;
        // Default to min time
        float effectiveCoastingTimeout = coastingTimeoutSec;
        // The longer timeout applies only to crank-only sensors. Sensors that also report wheel
        // data keep the configured value.
        if (crankRevolutionSupported && !wheelRevolutionSupported) {
            // Cadence-only sensors: allow one crank revolution plus a second, capped at 7 seconds
            effectiveCoastingTimeout = (float)Math.min(7.0, Math.max(getSettings().getBikeCoastingTimeoutSec(), 60.0 / instantCadence + 1.0));
            logger.v("isCoasting using special coasting timeout", effectiveCoastingTimeout);
        }
        // Strict comparison: data exactly at the timeout still counts as pedalling.
        retVal = timeSinceLastCadenceDataSec > effectiveCoastingTimeout;
        logger.v("isCoasting", retVal, now, lastCadenceDataTime, timeSinceLastCadenceDataSec, effectiveCoastingTimeout);
        return retVal;
    }
}

/*
 * Declares the enums that classify sensors, radio networks, device models and power meter kinds.
 * The only logic is SensorSubType.fromDeviceName, which maps an advertised device name to a model
 * constant using case-insensitive substring tests.
 */
package com.ralrevio.connector;

import java.util.Locale;

/**
 * Enum types used by the HardwareConnector.
 */

public class HardwareConnectorTypes {

    /**
     * Sensor types the HardwareConnector currently supports.
     */
    public enum SensorType {
        NONE,
        BIKE_POWER,
        BIKE_SPEED,
        BIKE_CADENCE,
        BIKE_SPEED_CADENCE,
        FOOTPOD,
        HEARTRATE,
        WEIGHT_SCALE,
        ANT_FS,
        LOCATION,
        CALORIMETER,
        GEO_CACHE,
        FITNESS_EQUIPMENT,
        AUDIO_CONTROL,
        MULTISPORT_SPEED_DISTANCE,
        SUUNTO_HEARTRATE,
        EBIKE,
        DISPLAY,
        BTLE_FIRMWARE_UPDATE,
    }

    /**
     * Network types on which sensors can be discovered.
     */
    public enum NetworkType {

        // All of the network types
        UNSPECIFIED,
        // Bluetooth
        BTLE,
        // ANT Plus Radio
        ANT,
    }

    /**
     * Specific makes and models of sensors, derived from the device name.
     */
    public enum SensorSubType {

        UNSPECIFIED,

        BIKE_POWER_KICKR,
        BIKE_POWER_STAGE_ONE,

        BIKE_POWER_IN_RIDE,

        HEARTRATE_BLUEHRV2,

        DISPLAY_RFLKT,
        DISPLAY_ECHO,

        HEARTRATE_TICKR,
        HEARTRATE_TICKR_X,

        DISPLAY_CASIO_TYPE1,
        ;

        private static boolean containsIgnoreCase(String haystack, String needle) {
            // Both strings are lower-cased with Locale.US so the result does not depend on the
            // device's default locale, where some letters lower-case differently; a null haystack
            // would throw, which is why fromDeviceName handles a null name before calling this.
            return haystack.toLowerCase(Locale.US).contains(needle.toLowerCase(Locale.US));
        }

        /**
         * The tests run top to bottom and the first match wins, so a name containing several
         * needles gets the earliest one; for example, a name containing both the needle tested for
         * DISPLAY_ECHO and a later needle returns DISPLAY_ECHO.
         */
        public static SensorSubType fromDeviceName(String deviceName) {

            if (deviceName == null)
                return UNSPECIFIED;

            else if (containsIgnoreCase(deviceName, "Wahoo KICKR")
                    || containsIgnoreCase(deviceName, "Effekt v0.1")) {
                return BIKE_POWER_KICKR;
            }

            else if (containsIgnoreCase(deviceName, "stages_power_meter")) {
                return BIKE_POWER_STAGE_ONE;
            }

            else if (containsIgnoreCase(deviceName, "InRide")) {
                return BIKE_POWER_IN_RIDE;
            }

            else if (containsIgnoreCase(deviceName, "RFLKT")) {
                return DISPLAY_RFLKT;
            }

            else if (containsIgnoreCase(deviceName, "Echo")) {
                return DISPLAY_ECHO;
            }

            // The more specific name must be checked first
            else if (containsIgnoreCase(deviceName, "TICKR X")) {
                return HEARTRATE_TICKR_X;
            }

            else if (containsIgnoreCase(deviceName, "TICKR")) {
                // Reached only when the longer needle just above did not match, so a name
                // containing only the shorter needle ends up here.
                return HEARTRATE_TICKR;
            }

            else if (containsIgnoreCase(deviceName, "CASIO STB-1000")) {
                return DISPLAY_CASIO_TYPE1;
            }

            // A non-null name that matches no needle gets the same result as a null name.
            return UNSPECIFIED;
        }
    }

    /**
     * The type of power meter this sensor is.
     */
    public enum BikePowerType {

        BIKE_POWER_TYPE_UNIDENTIFIED,

        BIKE_POWER_TYPE_POWER_ONLY,

        BIKE_POWER_TYPE_CRANK_TORQUE,

        BIKE_POWER_TYPE_WHEEL_TORQUE,

        BIKE_POWER_TYPE_CTF,

        BIKE_POWER_TYPE_BTLE,
    }

}

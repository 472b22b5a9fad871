/*
 * Adds bike power data access plus trainer and power-meter calibration commands to a sensor
 * connection. Each command or query first looks up the BikeTrainer or CyclePowerMeterControl
 * capability the device currently reports. If it is absent, the method logs an error and returns a
 * fallback of false, -1 or null. Otherwise the call is forwarded to that capability. Because the
 * lookup is repeated on each call, a capability detected after connecting becomes usable on the
 * next call with no extra setup. A true result means only that the capability was present and its
 * send method was called.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEBikePowerDevice;
import com.ralrevio.connector.data.BTLEBikePowerData;
import com.ralrevio.connector.data.BikePowerRawData;

public class BikePowerConnection extends SensorConnection {
    
    private static final Logger logger = new Logger(BikePowerConnection.class);
    
    /**
     * Package-private, so instances are created only from this package; the device itself is
     * created by the SensorConnection constructor.
     */
    BikePowerConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
        super(context, connectionParams, observer, listener);
    }
    
    /**
     * Works only when the device produces BTLEBikePowerData; any other data type makes the cast
     * throw ClassCastException, while a null from getData passes through as null.
     */
    public BTLEBikePowerData getBikePowerData() {
        return (BTLEBikePowerData) getData();
    }
    
    /**
     * Assumes the underlying device is a BTLEBikePowerDevice; any other device type makes this
     * cast throw.
     */
    public BikePowerRawData getBikePowerRawData() {
        return (BikePowerRawData) ((BTLEBikePowerDevice) getDevice()).getRawData();
    }
    
    /**
     * @return the last spin down result, null if the BikeTrainer capability is not available.
     */
    public BikeTrainer.SpinDownResult getLastSpinDownResult() {
        // A null here means the device is not currently reporting the trainer capability, so the
        // method falls back to null.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            return bikeTrainer.getLastSpinDownResult();
        } else {
            logger.e("getLastSpinDownResult Kickr capability not supported");
            return null;
        }
    }
    
    /**
     * @return strain ticks of the last manual zero calibration, -1 if unavailable.
     */
    public int getManualZeroStrainTicks() {
        // Returns -1 in two different cases: the capability is missing, or no calibration result
        // is stored yet. Only the first case is logged, so a caller cannot tell them apart from
        // the return value.
        CyclePowerMeterControl cyclePowerMeterControl = getCyclePowerMeterControl();
        if (cyclePowerMeterControl != null) {
            logger.d("getManualZeroStrainTicks");
            CyclePowerMeterControl.ManualZeroCalibrationResult manualZeroCalibrationResult =
                cyclePowerMeterControl.getLastManualZeroCalibrationResult();
            if (manualZeroCalibrationResult != null) {
                return manualZeroCalibrationResult.getStrainTicks();
            }
        } else {
            logger.e("getManualZeroStrainTicks CyclePowerMeterControl capability not supported");
        }
        return -1;
    }

    
    /**
     * No longer has any effect.
     *
     * @return always false.
     */
    @Deprecated
    public boolean setBikePowerCalibrationOffset(int offset) {
        // The offset is only written to the log; nothing is forwarded to the device or any
        // capability.
        logger.i("setBikePowerCalibrationOffset", offset);
        return false;
    }
    
    
    /**
     * @return temperature of the last manual zero calibration, -1 if unavailable.
     */
    public int getManualZeroTemperature() {
        // Same lookup and -1 fallback as getManualZeroStrainTicks, but reads the temperature in
        // degrees Celsius from the same last calibration result.
        CyclePowerMeterControl cyclePowerMeterControl = getCyclePowerMeterControl();
        if (cyclePowerMeterControl != null) {
            logger.d("getManualZeroTemperature");
            CyclePowerMeterControl.ManualZeroCalibrationResult manualZeroCalibrationResult =
                cyclePowerMeterControl.getLastManualZeroCalibrationResult();
            if (manualZeroCalibrationResult != null) {
                return manualZeroCalibrationResult.getTemperatureDegC();
            }
        } else {
            logger.e("getManualZeroTemperature CyclePowerMeterControl capability not supported");
        }
        return -1;
    }
    
    /**
     * @return whether a spindown is in progress, false if the BikeTrainer capability is not available.
     */
    public boolean isSpindownInProgress() {
        // False is also returned when the trainer capability is absent, so false alone does not
        // show that no spindown is running.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            return bikeTrainer.isSpindownInProgress();
        } else {
            logger.e("isSpindownInProgress Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the CyclePowerMeterControl capability is available, false otherwise.
     */
    public boolean sendManualZeroRequest() {
        // Only starts the manual zero. Its outcome is read later through getManualZeroStrainTicks
        // and getManualZeroTemperature, which return -1 until the capability holds a calibration
        // result.
        CyclePowerMeterControl cyclePowerMeterControl = getCyclePowerMeterControl();
        if (cyclePowerMeterControl != null) {
            logger.d("sendManualZeroRequest");
            cyclePowerMeterControl.sendStartManualZeroConfiguration();
            return true;
        } else {
            logger.e("sendManualZeroRequest CyclePowerMeterControl capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerInitSpindown() {
        // Starts a spindown. Progress is checked with isSpindownInProgress and the outcome is read
        // with getLastSpinDownResult.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerInitSpindown");
            bikeTrainer.sendStartSpindown();
            return true;
        } else {
            logger.e("trainerInitSpindown Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetErgMode(int mode) {
        // The mode value is passed to the capability unchanged; no range check is made here.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetErgMode", mode);
            bikeTrainer.sendSetErgMode(mode);
            return true;
        } else {
            logger.e("trainerSetErgMode Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetGrade(float simulationModeGradePercentage) {
        // Sends only the grade. trainerSetSimMode sends grade, rolling resistance and wind
        // resistance together in one capability call.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetGrade", simulationModeGradePercentage);
            bikeTrainer.sendSetSimModeGrade(simulationModeGradePercentage);
            return true;
        } else {
            logger.e("trainerSetGrade Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetResistanceMode(float resistance) {
        // The resistance value is forwarded unchanged; any valid range is left to the capability.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetResistanceMode", resistance);
            bikeTrainer.sendSetResistanceMode(resistance);
            return true;
        } else {
            logger.e("trainerSetResistanceMode Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
	public boolean trainerSetRollingResistance(float simModeRollingResistance) {
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetRollingResistance", simModeRollingResistance);
            bikeTrainer.sendSetSimModeRollingResistance(simModeRollingResistance);
            return true;
        } else {
            logger.e("trainerSetRollingResistance Kickr capability not supported");
            return false;
        }
    }
	
	/**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetSimMode(float simulationModeGradePercentage, float simModeRollingResistance,
            float simModeWindResistance) {
        // All three simulation parameters go out in a single send. Reaching the same settings
        // through the separate setters would take three sends.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetSimMode", simulationModeGradePercentage, simModeRollingResistance,
                    simModeWindResistance);
            bikeTrainer.sendSetSimMode(simulationModeGradePercentage, simModeRollingResistance, simModeWindResistance);
            return true;
        } else {
            logger.e("trainerSetSimMode Kickr capability not supported");
            return false;
        }
    }
	
	 /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetStandardMode(int standardMode) {
        // The integer mode is forwarded as is, with no mapping or validation in this class.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetStandardMode", standardMode);
            bikeTrainer.sendSetStandardMode(standardMode);
            return true;
        } else {
            logger.e("trainerSetStandardMode Kickr capability not supported");
            return false;
        }
    }
	
	/**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetWheelCircumference(float wheelCircumferenceMM) {
        // The circumference is forwarded unchanged; no unit conversion happens here.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetWheelCircumference", wheelCircumferenceMM);
            bikeTrainer.sendSetWheelCircumference(wheelCircumferenceMM);
            return true;
        } else {
            logger.e("trainerSetWheelCircumference Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetWindResistance(float windResistance) {
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetWindResistance", windResistance);
            // Wind resistance goes through the simulation-mode send, as grade and rolling
            // resistance do in their own setters.
            bikeTrainer.sendSetSimModeWindResistance(windResistance);
            return true;
        } else {
            logger.e("trainerSetWindResistance Kickr capability not supported");
            return false;
        }
    }
    
    /**
     * @return true if the BikeTrainer capability is available, false otherwise.
     */
    public boolean trainerSetWindSpeed(float windSpeed) {
        // Wind speed is sent through its own simulation-mode call and does not affect the other
        // simulation parameters sent from this class.
        BikeTrainer bikeTrainer = getBikeTrainer();
        if (bikeTrainer != null) {
            logger.d("trainerSetWindSpeed", windSpeed);
            bikeTrainer.sendSetSimModeWindSpeed(windSpeed);
            return true;
        } else {
            logger.e("trainerSetWindSpeed Kickr capability not supported");
            return false;
        }
    }
    
    
    /**
     * Casts the generic capability found for the type. A null result passes through the cast
     * unchanged, and each caller checks for that null before use.
     */
    private CyclePowerMeterControl getCyclePowerMeterControl() {
        return (CyclePowerMeterControl) getCurrentCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }
    
    private BikeTrainer getBikeTrainer() {
        return (BikeTrainer) getCurrentCapability(Capability.CapabilityType.BikeTrainer);
    }

}

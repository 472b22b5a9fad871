/*
 * Describes the control surface of a bike trainer. Requests go out through the send methods, and
 * answers come back later through Listener callbacks; the get methods expose the trainer's values.
 * Most requests pair with a getter and a callback that carries a success flag with the value, for
 * example sendGetTemperature with getTemperature and onGetTemperatureResponse. Spindown is the one
 * multi-step exchange: sendStartSpindown is followed by onSpindownStarted and then by either
 * onSpindownComplete or onSpindownFailed.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTrainer extends Capability {

    /**
     * The trainer's resistance mode.
     */
    public enum BikeTrainerMode {

        NONE,

        STANDARD,

        ERG,

        SIM,

        RESISTANCE,

        FTP,

    }

    /**
     * Handed to onSpindownComplete and returned by getLastSpinDownResult.
     */
    public interface SpinDownResult {

        int getOffset();

        float getTemp();

        float getTime();

    }

    /**
     * Inside BikeTrainer the simple name DeviceInfo means this nested type, which shadows the
     * top-level DeviceInfo capability in the same package. Code outside must write
     * BikeTrainer.DeviceInfo to reach it.
     */
    public interface DeviceInfo {

        long getSerialNumber();

        int getAntId();

    }

    public interface CalibrationInfo {

        int getSlope();

        double getStrainGaugeSlope();

        double getTemperatureSlope();

        int getDpot();

    }

    public interface AccelerometerInfo {

        int getXAxis();

        int getYAxis();

        int getZAxis();

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(BikeTrainer.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(BikeTrainer.Listener listener);

    public AccelerometerInfo getAccelerometerInfo();

    public BikeTrainerMode getBikeTrainerMode();

    public CalibrationInfo getCalibrationInfo();

    /**
     * Returned as a raw int, the same kind of value that onGetDeviceCapabilitiesResponse delivers.
     */
    public int getDeviceCapabilities();

    public DeviceInfo getDeviceInfo();

    public int getErgModePower();

    public int getFactoryCalibrateStrainTicks();

    public SpinDownResult getLastSpinDownResult();

    public float getResistanceModeResistance();

    public float getSimModeGrade();

    public float getSimModeRollingResistanceCoefficient();

    public float getSimModeWeight();

    public float getSimModeWindResistanceCoefficient();

    public float getSimModeWindSpeed();

    public int getStandardModeLevel();

    public int getTemperature();

    public float getWheelCircumference();

    public boolean isSpindownInProgress();

    public void sendGetAccelerometerInfo();

    public void sendGetBikeTrainerMode();

    public void sendGetCalibrationInfo();

    public void sendGetDeviceCapabilities();

    public void sendGetDeviceInfo();

    public void sendGetTemperature();

    /**
     * None of the four mode setters (sendSetErgMode, sendSetResistanceMode, sendSetSimMode and
     * sendSetStandardMode) has a callback named for it. The only mode-setting callback in Listener
     * is onSetBikeTrainerModeResponse, which carries a mode.
     */
    public void sendSetErgMode(int watts);

    public void sendSetResistanceMode(float resistance);

    /**
     * Grade, rolling resistance, wind resistance and wind speed each also have their own setter
     * below, and each of those setters has a matching Listener callback.
     */
    public void sendSetSimMode(float totalInertia, float staticResistance, float windResistance);

    public void sendSetSimModeGrade(float grade);

    public void sendSetSimModeRollingResistance(float rollingResistance);

    public void sendSetSimModeWindResistance(float windResistance);

    public void sendSetSimModeWindSpeed(float windSpeed);

    public void sendSetStandardMode(int level);

    public void sendSetWheelCircumference(float wheelCircumference);

    public void sendStartSpindown();

    /**
     * Responses to the send methods, posted on the thread that created the helper.
     */
    public interface Listener {

        void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo accelerometerInfo);

        void onGetCalibrationInfoResponse(boolean success, CalibrationInfo calibrationInfo);

        void onGetDeviceCapabilitiesResponse(boolean success, int deviceCapabilities);

        void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);

        void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

        void onGetTemperatureResponse(boolean success, int temperature);

        void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

        void onSetSimModeGradeResponse(boolean success);

        void onSetSimModeRollingResistanceResponse(boolean success);

        void onSetWheelCircumferenceResponse(boolean success);

        void onSetSimModeWindResistanceResponse(boolean success);

        void onSetSimModeWindSpeedResponse(boolean success);

        void onSpindownComplete(SpinDownResult result);

        void onSpindownFailed();

        void onSpindownStarted();

        void onTestOpticalResponse(boolean success);

    }

}

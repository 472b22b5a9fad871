package com.ralrevio.connector.capabilities;

public interface CyclePowerMeterControl extends Capability {

    /**
     * Result of a manual zero (sensor offset) calibration.
     */
    public interface ManualZeroCalibrationResult {

        int getStrainTicks();

        int getTemperatureDegC();

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(CyclePowerMeterControl.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(CyclePowerMeterControl.Listener listener);

    /**
     * Returns the crank length in millimetres, or 0 before it is known.
     */
    public int getCrankLength();

    /**
     * Returns the last successful manual zero result, or null if there is none.
     */
    public ManualZeroCalibrationResult getLastManualZeroCalibrationResult();

    public void sendGetCrankLength();

    public void sendSetCrankLength(int length);

    public void sendStartManualZeroConfiguration();

    public interface Listener {

        void onGetCrankLengthResponse(boolean success, int lengthMm);

        void onSetCrankLengthResponse(boolean success, int newLengthMm);

        void onManualZeroCalibrationResult(boolean success, ManualZeroCalibrationResult result);

    }

}

package com.ralrevio.connector.capabilities;

/**
 * Reads, writes and resets the device's calibration data for an activity type, part by part.
 */
public interface ActivityCalibration extends Capability {

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(ActivityCalibration.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(ActivityCalibration.Listener listener);

    public boolean sendGetActivityCalibrationData(ActivityType activityType, int part);

    public boolean sendSetActivityCalibrationData(ActivityType activityType, int part, byte[] data);

    public boolean sendResetActivityCalibrationData(ActivityType activityType);

    public interface Listener {

        void onGetActivityCalibration(boolean success, ActivityType activityType, int part, byte[] data);

        void onSetActivityCalibration(boolean success, ActivityType activityType, int part);

        void onResetActivityCalibration(boolean success, ActivityType activityType);

    }

}

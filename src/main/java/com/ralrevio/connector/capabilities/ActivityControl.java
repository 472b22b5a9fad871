package com.ralrevio.connector.capabilities;

/**
 * Reads and sets the type of activity the device records.
 */
public interface ActivityControl extends Capability {

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(ActivityControl.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(ActivityControl.Listener listener);

    /**
     * Returns the last activity type reported by the device, or null.
     */
    public ActivityType getActivityType();

    public boolean sendGetActivityType();

    public boolean sendSetActivityType(ActivityType activityType);

    public interface Listener {

        void onGetActivityType(boolean success, ActivityType activityType);

        void onSetActivityType(boolean success, ActivityType activityType);

    }

}

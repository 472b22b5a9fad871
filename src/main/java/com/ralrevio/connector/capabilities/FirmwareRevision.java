package com.ralrevio.connector.capabilities;

public interface FirmwareRevision extends Capability {

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(FirmwareRevision.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(FirmwareRevision.Listener listener);

    /**
     * Returns the firmware revision of the device, or null before it has been read.
     */
    public String getCurrentFirwareRevision();

    public interface Listener {

        void onFirmwareRevision(String firmwareRevision);

    }

}

package com.ralrevio.connector.capabilities;

public interface DeviceInfo extends Capability {

    public enum Type {

        DEVICE_NAME,

        FIRMWARE_REVISION,

        HARDWARE_REVISION,

        MANUFACTURER_NAME,

        MODEL_NUMBER,

        SOFTWARE_REVISION,

        SERIAL_NUMBER,

        SYSTEM_ID,

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(DeviceInfo.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(DeviceInfo.Listener listener);

    /**
     * Returns the latest value of the specified type, or null if it has not been read yet.
     */
    public String getDeviceInfo(DeviceInfo.Type type);

    /**
     * Requests a read of the specified type; the value arrives through
     * {@link DeviceInfo.Listener#onDeviceInfo(Type, String)}.
     */
    public boolean sendReadDeviceInfo(DeviceInfo.Type type);

    public interface Listener {

        void onDeviceInfo(DeviceInfo.Type type, String value);

    }

}

package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Arrays;

public interface FirmwareDebug extends Capability {

    public static class Data extends Capability.Data {

        private final byte[] data;

        /**
         * The array is stored, not copied, so later changes by the caller show through getData.
         */
        public Data(TimeInstant time, byte[] data) {
            super(time);

            this.data = data;
        }

        /**
         * Returns the stored array itself; changing it changes this sample.
         */
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            // Arrays.toString prints each byte as a signed number, or "null" for a null array.
            return "FirmwareDebug.Data [data=" + Arrays.toString(data) + ", getTime()="
                    + getTime() + "]";
        }

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(FirmwareDebug.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(FirmwareDebug.Listener listener);

    /**
     * Returns the latest firmware debug data received (or null).
     */
    public FirmwareDebug.Data getFirmwareDebugData();

    public interface Listener {

        void onFirmwareDebugData(FirmwareDebug.Data data);

    }

    /**
     * Send enable debug to the device.
     */
    public boolean sendEnableDebug();

    /**
     * Send disable debug to the device.
     */
    public boolean sendDisableDebug();
}

/*
 * Drives a firmware upgrade. upgradeFirmware starts one, either to the recommended revision or to
 * a named one, and returns a FirmwareUpgradeResult. Download and flash progress then arrive
 * through Listener, mirroring the two progress getters, and a failure arrives through
 * onFirmwareUpgradeFailed. Callers can also poll the same run with isFirmwareUpgradeInProgress and
 * getLastFirmwareResult.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareUpgrade extends Capability {

    public enum FirmwareUpgradeResult {

        SUCCESS,

        NOT_READY,

        BUSY,

        UPGRADE_ALREADY_IN_PROGRESS,

        USER_CANCELLED,

        FIRMWARE_MISSING_ERROR,

        FIRMWARE_PARSE_ERROR,

        DOWNLOAD_CONNECTION_ERROR,

        DOWNLOAD_SERVER_ERROR,

        DEVICE_CONNECTION_ERROR,

        DEVICE_ERROR,

        DEVICE_NO_DFU_MODE,

        DEVICE_TIMEOUT,

        ENCRYPTED_NOT_SUPPORTED,

        INVALID_TARGET_LOCATION_AB,;

        /**
         * Only SUCCESS counts; every other constant gives false, including USER_CANCELLED.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(FirmwareUpgrade.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(FirmwareUpgrade.Listener listener);

    /**
     * Returns the firmware revision reported by the device, or null if not known.
     */
    public String getCurrentFirwareRevision();

    public String getRecommendedFirmwareRevision();

    public String getFirmwareDescription(String firmwareVersion);

    public boolean isFirmwareUpgradeRequired();

    public boolean isFirmwareUpgradeInProgress();

    public int getFirmwareDownloadProgess();

    public int getFirmwareFlashProgess();

    /**
     * Holds the same kind of value that upgradeFirmware returns and onFirmwareUpgradeFailed
     * receives.
     */
    public FirmwareUpgradeResult getLastFirmwareResult();

    /**
     * Upgrades to the recommended firmware. Progress is reported through
     * {@link FirmwareUpgrade.Listener}.
     */
    public FirmwareUpgradeResult upgradeFirmware();

    public FirmwareUpgradeResult upgradeFirmware(String firmwareVersion);

    public void cancelFirmwareUpgrade();

    @Deprecated
    public void sendEnableDebug();

    @Deprecated
    public void sendDisableDebug();

    public interface Listener {

        void onFirmwareDownloadProgressChanged(int progress, boolean error);

        void onFirmwareFlashProgressChanged(int progress, boolean error);

        void onFirmwareUpgradeFailed(FirmwareUpgradeResult result);

    }

}

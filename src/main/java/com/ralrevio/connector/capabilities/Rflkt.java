/*
 * Specifies the display device's control surface. loadConfig pushes a DisplayConfiguration, the
 * send methods request or change device settings, and Listener callbacks report the answers,
 * button activity and load progress. Most settings pair a send method with a getter and a received
 * callback, such as sendGetBacklightPercent, getBacklightPercent and onBacklightPercentReceived.
 * Loading is the multi-step exchange: loadConfig returns a LoadConfigResult, and the Listener
 * declares onLoadProgressChanged, onLoadComplete and onLoadFailed for its progress and outcome.
 * Callers can poll the load with isLoading, getLoadProgressPercent and getLastLoadConfigResult.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

/**
 * A display device: pages from a loaded configuration, buttons, backlight, date and sounds.
 */
public interface Rflkt extends Capability {

    /**
     * Returned by loadConfig and getLastLoadConfigResult, and handed to onLoadFailed.
     */
    public enum LoadConfigResult {

        SUCCESS,

        BUSY,

        CONFIG_ERROR,

        DEVICE_ERROR,

        LOAD_ALREADY_IN_PROGRESS,

        TIMEOUT,;

        /**
         * Only SUCCESS counts; BUSY, TIMEOUT, LOAD_ALREADY_IN_PROGRESS and the error constants all
         * give false.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Tells the press kinds apart in onButtonPressed. Raw pressed and released changes come
     * separately, through onButtonStateChanged.
     */
    public enum ButtonPressType {

        SINGLE,

        DOUBLE,

        LONG,

    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(Rflkt.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(Rflkt.Listener listener);

    @Deprecated
    public void beginUpdates();

    @Deprecated
    public void endUpdates();

    public int getBacklightPercent();

    /**
     * Returned as an array, the same form that onConfigVersionsReceived is handed.
     */
    public int[] getConfigVersions();

    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();

    @Deprecated
    public Calendar getDate();

    public DisplayConfiguration getDisplayConfiguration();

    public LoadConfigResult getLastLoadConfigResult();

    public int getLoadProgressPercent();

    public DisplayPage getPage();

    public int getPageIndex();

    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();

    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();

    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();

    public boolean isButtonPressed(DisplayButtonPosition position);

    public boolean isColorInverted();

    public boolean isLoading();

    public boolean isSleepOnDisconnect();

    /**
     * Loads the configuration onto the device; null deletes the loaded one. Progress and the
     * outcome are reported through {@link Rflkt.Listener}.
     */
    public LoadConfigResult loadConfig(DisplayConfiguration config);

    public void sendGetBacklightPercent();

    public void sendGetColorInverted();

    public void sendGetDate();

    public void sendGetDisplayOptions();

    public void sendGetPageIndex();

    public boolean sendPlaySound(String riffName);

    public void sendSetAutoPageScrollDelay(int delayMs);

    public void sendSetBacklightPercent(int percent);

    public void sendSetColorInverted(boolean inverted);

    public void sendSetDate(Calendar date);

    /**
     * The same four date and time options come back together through onDisplayOptionsReceived.
     * They also come back one at a time through getDateFormat, getTimeFormat, getStartDayOfWeek
     * and getWatchfaceStyle.
     */
    public void sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat,
            DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat,
            DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek,
            DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchfaceStyle);

    public void sendSetPageIndex(int pageIndex);

    public void sendSetPageIndex(int pageIndex, int greyoutIndex);

    public void sendSetSleepOnDisconnect(boolean enable);

    /**
     * Sets the value shown for the key on every page that holds it (at most 14 characters).
     * Returns true if any value changed.
     */
    public boolean setValue(String key, String value);

    public interface Listener {

        /**
         * Carries no value, unlike the other received callbacks; the delay itself is set with
         * sendSetAutoPageScrollDelay.
         */
        void onAutoPageScrollRecieved();

        void onBacklightPercentReceived(int backlightPercent);

        void onButtonPressed(DisplayButtonPosition position, ButtonPressType type);

        void onButtonStateChanged(DisplayButtonPosition position, boolean pressed);

        void onColorInvertedReceived(boolean colorInverted);

        void onConfigVersionsReceived(int[] versions);

        void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat,
                DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat,
                DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek,
                DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchfaceStyle);

        void onLoadComplete();

        void onLoadFailed(LoadConfigResult result);

        void onLoadProgressChanged(int percentComplete);

        void onPageIndexReceived(int pageIndex);

        void onSleepOnDisconnectReceived(boolean sleepOnDisconnect);

    }

}

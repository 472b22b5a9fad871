/*
 * Declares a device capability for fetching recorded activities: the summary list of what is
 * stored, then whole activities chosen by summary, each made of timed samples. Send methods return
 * an immediate ActivityDownloadResult or boolean. Data, progress and failures are delivered
 * through Listener callbacks that carry the summary involved.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.util.Collection;
import java.util.List;

/**
 * Lists the activities stored on the device and downloads them.
 */
public interface ActivityDownload extends Capability {

    /**
     * A summary identifies one stored activity and is what sendGetActivity and sendGetActivities
     * take as input.
     */
    public interface ActivitySummary {

        ActivityType getActivityType();

        Rate getAvgHeartrate();

        TimePeriod getDuration();

        int getMotionCount();

        TimeInstant getStartTime();

        boolean isMotionAnalysisEnabled();

    }

    public interface Activity {

        ActivitySummary getActivitySummary();

        List<ActivitySample> getActivitySamples();

    }

    /**
     * One timed sample: milliseconds plus heart rate, cadence and a double-tap flag.
     */
    public interface ActivitySample {

        long getTimeMs();

        int getHeartrateBpm();

        int getCadenceRpm();

        boolean hasDoubleTap();

    }

    /**
     * Returned by the summary and activity requests, and passed to the failed callbacks.
     */
    public enum ActivityDownloadResult {

        SUCCESS,

        BUSY,

        CONNECTION_ERROR,

        DECODING_ERROR,

        DEVICE_ERROR,

        OUT_OF_SEQUENCE_ERROR,

        TIMEOUT,

        UNEXPECTED_ACTIVITY,

        UNRECOGNIZED_FORMAT,

        USER_CANCELLED,

        ACTIVITY_DOWNLOAD_IN_PROGRESS,

        SUMMARY_DOWNLOAD_IN_PROGRESS,;

        /**
         * Only SUCCESS counts. Every other constant, including BUSY and the two in-progress ones,
         * makes this false.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Add the specified listener.
     * @param listener
     */
    public void addListener(ActivityDownload.Listener listener);

    /**
     * Remove the specified listener.
     * @param listener
     */
    public void removeListener(ActivityDownload.Listener listener);

    /**
     * Percent of the current activity downloaded, or -1 if none is being downloaded.
     */
    public int getActivityProgress();

    /**
     * Percent of the summary list downloaded, or -1 if none is being downloaded.
     */
    public int getSummaryListProgress();

    public ActivitySummary getCurrentSummary();

    public boolean isRunning();

    /**
     * Requests the list of stored activities; it arrives through
     * {@link ActivityDownload.Listener#onGetSummaryList(List)}.
     */
    public ActivityDownloadResult sendGetSummaryList();

    /**
     * Takes a summary, as delivered by onGetSummaryList or onGetCurrentSummary.
     */
    public ActivityDownloadResult sendGetActivity(ActivitySummary summary);

    public ActivityDownloadResult sendGetActivities(Collection<ActivitySummary> summaries);

    public boolean sendAbort();

    public boolean sendEraseActivities();

    public boolean sendGetCurrentSummary();

    public boolean sendStopCurrentActivity();

    public interface Listener {

        void onAbort(boolean success);

        void onEraseActivities(boolean success);

        void onGetActivity(ActivitySummary summary, Activity activity);

        void onGetActivityFailed(ActivitySummary summary, ActivityDownloadResult error);

        /**
         * Progress is tied to its summary so a listener can tell which activity of a
         * multi-activity request it concerns.
         */
        void onGetActivityProgress(ActivitySummary summary, int progress);

        void onGetSummaryList(List<ActivitySummary> summaries);

        void onGetSummaryListFailed(ActivityDownloadResult error);

        void onGetSummaryListProgress(int percentComplete);

        void onStopCurrentActivity(boolean success, ActivitySummary summary);

        void onGetCurrentSummary(boolean success, ActivitySummary summary);

    }

}

/*
 * Holds the summary of one recorded activity. It is either built from field values, as the
 * stop-activity reply does, or decoded from a 14-byte record by decode. decode wraps the private
 * byte-array constructor and turns any exception, such as an array too short for the record, into
 * a logged null. TXCP_Activity.decode takes its first sample time from the start time and rejects
 * activities whose motion-analysis flag is set.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.util.Time_20000102;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {

    private static final Logger log = new Logger(TXCP_Summary.class);

    private final ActivityType activityType;

    private final TimeInstant startTime;

    private final TimePeriod duration;

    private final Rate avgHeartrate;

    private final int motionCount;

    private final boolean motionAnalysisEnabled;

    public TXCP_Summary(ActivityType activityType, TimeInstant startTime, TimePeriod duration,
                        Rate avgHeartrate, int motionCount, boolean motionAnalysisEnabled) {
        this.activityType = activityType;
        this.startTime = startTime;
        this.duration = duration;
        this.avgHeartrate = avgHeartrate;
        this.motionCount = motionCount;
        this.motionAnalysisEnabled = motionAnalysisEnabled;
    }

    /**
     * The record totals 14 bytes: 4 start, 3 duration, 2 flags, 1 type, 1 heart rate and 3 motion
     * count; extra bytes are ignored.
     */
    private TXCP_Summary(byte[] data) {
        /*
         startTime - uint32, secs
         duration - uint24, seconds
         flags - uint16, motion analysis enabled when b0 is clear
         activityType - uint8
         avgHeartrate - uint8, beats per min
         motionCount - uint24
         */
        int byteIdx = 0;

        // Java evaluates arguments left to right, so the repeated byteIdx++ passes the four bytes
        // in array order; multiplying by 1000L keeps the millisecond value in long arithmetic.
        long startTimeMs = 1000L * Decode.uint32(data[byteIdx++], data[byteIdx++], data[byteIdx++], data[byteIdx++]);
        this.startTime = Time_20000102.decode(startTimeMs);
        this.duration = TimePeriod.fromSeconds(Decode.uint24(data[byteIdx++], data[byteIdx++], data[byteIdx++]));
        // Motion analysis counts as enabled when bit 0 of the flags is clear, e.g. flags 0x0000
        // give true and 0x0001 give false; other bits are ignored.
        this.motionAnalysisEnabled = (Decode.uint16(data[byteIdx++], data[byteIdx++]) & 0x01) <= 0;
        // Uses fromCode, not the fromCodeOrThrow used by the response packets.
        this.activityType = ActivityType.fromCode(Decode.uint8(data[byteIdx++]));
        this.avgHeartrate = Rate.fromEventsPerMinute(Decode.uint8(data[byteIdx++]));
        this.motionCount = Decode.uint24(data[byteIdx++], data[byteIdx++], data[byteIdx++]);
    }

    @Override
    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public Rate getAvgHeartrate() {
        return avgHeartrate;
    }

    @Override
    public TimePeriod getDuration() {
        return duration;
    }

    @Override
    public int getMotionCount() {
        return motionCount;
    }

    @Override
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public boolean isMotionAnalysisEnabled() {
        return motionAnalysisEnabled;
    }

    @Override
    public String toString() {
        return "TXCP_Summary ["
                + "activityType=" + activityType
                + ", avgHeartrate=" + avgHeartrate
                + ", duration=" + duration
                + ", isMotionAnalysisEnabled=" + motionAnalysisEnabled
                + ", motionCount=" + motionCount
                + ", startTime=" + startTime
                + "]";
    }

    /**
     * Returns null instead of throwing for any exception during decoding, so callers must check
     * the result.
     */
    public static TXCP_Summary decode(byte[] data) {
        try {
            return new TXCP_Summary(data);
        } catch (Exception e) {
            log.e("decode", e.getMessage());
            return null;
        }
    }

}

/*
 * Turns the raw byte dump of one recorded activity into a list of timed heart-rate and cadence
 * samples tied to its summary. decode checks the two header bytes, walks checksummed blocks of
 * three-byte samples and keeps only the blocks whose checksum matches. It then reads a three-byte
 * footer that can trim samples from the end. Sample times start at the summary's start time and
 * step by the header's interval. The result wraps the summary and an unmodifiable sample list, and
 * TXCP_Datum holds one sample.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TXCP_Activity implements ActivityDownload.Activity {

    private static final Logger log = new Logger(TXCP_Activity.class);

    private final ActivityDownload.ActivitySummary summary;

    private final List<ActivityDownload.ActivitySample> samples;

    /**
     * Wraps the list in an unmodifiable view, so callers of getActivitySamples cannot add or
     * remove samples through it.
     */
    private TXCP_Activity(ActivityDownload.ActivitySummary summary, List<ActivityDownload.ActivitySample> samples) {
        this.summary = summary;
        this.samples = Collections.unmodifiableList(samples);
    }

    @Override
    public ActivityDownload.ActivitySummary getActivitySummary() {
        return summary;
    }

    @Override
    public List<ActivityDownload.ActivitySample> getActivitySamples() {
        return samples;
    }

    @Override
    public String toString() {
        // Prints only the start time and the sample count, not the samples themselves.
        return "TXCP_Activity ["
                + "summary=" + summary.getStartTime()
                + ", datums=" + samples.size()
                + "]";
    }

    /**
     * Datum ( Heartrate Cadence )
     */
    public static class TXCP_Datum implements ActivityDownload.ActivitySample {
        /**
         * Absolute sample time on the same millisecond scale as the summary's start time, as
         * computed by decode.
         */
        private final long timeMs;
        private final int heartrateBpm;
        private final int cadenceRpm;

        @Override
        public boolean hasDoubleTap() {
            return hasDoubleTap;
        }

        private final boolean hasDoubleTap;

        public TXCP_Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
            this.timeMs = timeMs;
            this.heartrateBpm = heartrateBpm;
            this.cadenceRpm = cadenceRpm;
            this.hasDoubleTap = hasDoubleTap;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getHeartrateBpm() {
            return heartrateBpm;
        }

        @Override
        public int getCadenceRpm() {
            return cadenceRpm;
        }

        @Override
        public String toString() {
            return "Datum ["
                    + "timeMs=" + timeMs
                    + ", heartrateBpm=" + heartrateBpm
                    + ", cadenceRpm=" + cadenceRpm
                    + ", hasDoubleTap=" + hasDoubleTap
                    + "]";
        }
    }

    public static TXCP_Activity decode(ActivityDownload.ActivitySummary summary, byte[] data) {

            /*
             recordingScheme - uint8, must be 0
             sampleInterval - uint8, in secs
             block (1+n) SampleCount 1 - 50
             {
                 flags - b0=doubleTap
                 heartrateBpm - uint8, beats per min
                 cadenceRpm - uint8
             }
             checksum1 - uint8, per block
             trailingDatums - uint16
             checksum2 - uint8
             */
        int byteIdx = 0;

        // Layout example with one block of two samples: header at indexes 0 and 1, samples at 2 to
        // 7, block checksum at 8 and footer at 9 to 11, twelve bytes in all.
        final int recordingScheme = Decode.uint8(data[byteIdx++]);

        // Only scheme 0 is understood; any other value makes decode return null.
        if (recordingScheme != 0) {
            log.e("decode invalid recordingScheme", recordingScheme);
            return null;
        }

        // Activities with motion analysis enabled are rejected with null rather than decoded.
        if (summary.isMotionAnalysisEnabled()) {
            log.e("decode motion analysis is not yet enabled");
            return null;
        }

        // The interval byte is in seconds, e.g. 5 gives 5000 ms between consecutive samples.
        final long sampleIntervalMs = Decode.uint8(data[byteIdx++]) * 1000L;

        long timeMs = summary.getStartTime().asMillisecondsSinceRef();

        List<ActivityDownload.ActivitySample> samples;
        samples = new ArrayList<ActivityDownload.ActivitySample>();

        // While there are at least 4 bytes left for another block
        while (data.length - byteIdx > 3) {
            // The loop runs while more than the three footer bytes remain; each pass consumes one
            // block plus its checksum byte.
            log.v("decode new block", data.length - byteIdx);
            // Process block
            List<ActivityDownload.ActivitySample> blockSamples = new ArrayList<ActivityDownload.ActivitySample>();

            final int blockStartByteIdx = byteIdx;
            // The block checksum starts from 0x65, adds each sample byte of the block and keeps
            // the low eight bits.
            int checksum = 0x65;

            // A block holds at most 50 samples; after the fiftieth, the next byte is taken as the
            // block's checksum.
            for (int i = 0; i < 50; ++i) {
                // The bytes left before the footer decide where the block ends. In the twelve-byte
                // example this goes 7, 4, then 1, and 1 means that byte is the checksum, so each
                // block's data must be a multiple of three plus one. A remainder of 2 leaves -1
                // after the next sample, and decode returns null.
                int bytesLeftBeforeDataFooter = data.length - byteIdx - 3;
                if (bytesLeftBeforeDataFooter < 1) {
                    log.e("decode bytesLeftBeforeDataFooter in block parse < 1", data.length,
                            byteIdx, data.length - byteIdx, bytesLeftBeforeDataFooter);
                    return null;
                }
                if (bytesLeftBeforeDataFooter == 1) {
                    break; // 1 byte left over at end
                }
                int v;
                v = Decode.uint8(data[byteIdx++]);
                // Only bit 0 of the flags byte is used; the other bits are ignored.
                boolean hasDoubleTap = (v & 0x01) > 0;

                int heartrateBpm = Decode.uint8(data[byteIdx++]);
                int cadenceRpm = Decode.uint8(data[byteIdx++]);

                // Save Datum before checksumming
                ActivityDownload.ActivitySample sample = new TXCP_Datum(timeMs, heartrateBpm, cadenceRpm, hasDoubleTap);
                blockSamples.add(sample);
                // Time advances even for samples later dropped for a bad block checksum, so later
                // blocks keep times based on their position in the dump.
                timeMs += sampleIntervalMs;
            }
            // Sums the bytes from the block start up to, but not including, the checksum byte.
            for (int i = blockStartByteIdx; i < byteIdx; ++i) {
                checksum += Decode.uint8(data[i]);
                checksum &= 0xFF;
            }
            int checksum2 = Decode.uint8(data[byteIdx++]);
            if (checksum == checksum2) {
                samples.addAll(blockSamples);
                log.v("decode block checksum ok");
            } else {
                // A mismatched block is dropped, apart from the log entry, and decoding continues
                // with the next block.
                log.e("decode block checksum error", checksum, checksum2);
            }
        }
        // This is the overall checksum

        int trailingDatums = Decode.uint16(data[data.length - 3], data[data.length - 2]);
        // In the footer, the bytes at length-3 and length-2 give the count of samples to drop from
        // the end, and the last byte checks that count.
        int checksum = Decode.uint8(data[data.length - 1]);
        // The expected footer checksum is 0x65 plus the low and high bytes of the count, each
        // taken as a signed byte.
        int checksum2 = (byte) trailingDatums + 0x65 + (byte) (trailingDatums >> 8);
        if (checksum2 == checksum) {
            log.i("decode checksum OK");
        } else {
            log.e("decode checksum failed", checksum2, checksum);
            // With a failed footer checksum, no samples are trimmed.
            trailingDatums = 0; // Abandon trailing data discard
        }

        // Trims only when the count is positive and smaller than the sample list, e.g. 10 samples
        // with a count of 3 keep the first 7; a count equal to or above the size leaves all
        // samples.
        if ((trailingDatums > 0) && (samples.size() > trailingDatums)) {
            samples =
                    new ArrayList<ActivityDownload.ActivitySample>(samples.subList(0, samples.size() - trailingDatums));
            log.i("decode discarded datums from end of session", trailingDatums);
        } else {
            log.i("decode not discarding datums from end of session this time");
        }

        // This can hold zero samples if every block failed its checksum or no blocks were present.
        TXCP_Activity v = new TXCP_Activity(summary, samples);
        log.i("decode OK SO FAR");
        return v;
    }
}

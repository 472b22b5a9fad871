/*
 * Encodes the stop-activity request as a lone opcode byte and decodes the device's reply, which
 * may carry a summary of the stopped activity. The constructor reads the payload only when the
 * response code signals success. It skips one leading byte and builds a TXCP_Summary if any bytes
 * remain; otherwise getSummary returns null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Time_20000102;

public class TXCPR_StopActivityPacket extends TXCPR_Packet {

    private final TXCP_Summary summary;

    public TXCPR_StopActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_StopActivityPacket, rspCode);
        if (success()) {
            decoder.uint8(); // skipped
            // After the skipped byte come eleven summary bytes: uint32 start seconds, uint24
            // duration seconds, a skipped byte, activity type, average heart rate and a one-byte
            // motion count.
            if (decoder.remaining() > 0) { // summary is optional
                // Seconds are scaled to milliseconds before Time_20000102.decode, e.g. 60 becomes
                // 60000.
                TimeInstant startTime = Time_20000102.decode(decoder.uint32() * 1000L);
                TimePeriod duration = TimePeriod.fromSeconds(decoder.uint24());
                decoder.uint8(); // skipped
                ActivityType activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
                Rate avgHeartrate = Rate.fromEventsPerMinute(decoder.uint8());
                int motionCount = decoder.uint8();

                // Motion analysis is always marked disabled for summaries built from this reply.
                this.summary = new TXCP_Summary(activityType, startTime, duration, avgHeartrate, motionCount, false);
            } else {
                this.summary = null;
            }
        } else {
            this.summary = null;
        }

    }

    public TXCP_Summary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [" +
                "summary=" + summary +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.StopActivity.getCode();
    }

}

/*
 * Models the device's reply to a reset-activity-calibration request and builds that request. The
 * reply constructor reads one unsigned byte after the response code and maps it to an
 * ActivityType. encodeRequest produces the matching two-byte request: opcode, then activity type
 * code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
    private final ActivityType activityType;

    public TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
        this.activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" +
                "activityType=" + activityType +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    /**
     * Reset the ActivityType global calibration
     *
     * @return encoded request
     */
    public static byte[] encodeRequest(ActivityType activityType) {
        // Example: opcode 0x17 followed by the type code, so a type code of 3 gives {0x17, 0x03}.
        return new byte[]{
                (byte) TXCP_OpCode.ResetActivityCalibration.getCode(),
                (byte) activityType.getCode()
        };
    }
}

package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to one part of a SetActivityCalibration sequence. The body is the activity type code
 * followed by the part number, both uint8.
 */
public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

    private final ActivityType activityType;

    private final int part;

    public TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);
        // The activity type is read before the part number, matching the order in which
        // encodeRequest writes them.
        this.activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
        this.part = decoder.uint8();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" +
                "activityType=" + activityType +
                ", part=" + part +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

    /**
     * Set the ActivityType global calibration
     *
     * @param part     part of sequence. Calibration data must be sent in parts of 1-15 bytes.
     * @param data     1-15 bytes of calibration data
     * @return encoded request
     */
    public static byte[] encodeRequest(ActivityType activityType, int part, byte[] data) {
        if (data.length < 1 || data.length > 15) {
            throw new IllegalArgumentException(TXCPR_SetActivityCalibrationPacket.class.getSimpleName()
                    + ".encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }

        // Opcode, activity type, part, then data, so requests are 4 to 18 bytes long.
        byte[] request = new byte[1 + 1 + 1 + data.length];
        int i = 0;

        request[i++] = TXCP_OpCode.SetActivityCalibration.getCode();  // first uint8 is opcode
        request[i++] = (byte) activityType.getCode();
        // Only the low 8 bits of part are sent, so part 256 goes out as 0.
        request[i++] = (byte) part;

        for (byte b : data) { // remaining bytes the calibration data
            request[i++] = b;
        }

        return request;
    }

}

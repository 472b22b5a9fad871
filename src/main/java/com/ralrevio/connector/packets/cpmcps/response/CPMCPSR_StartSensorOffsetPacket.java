/*
 * Decodes the reply to a start-sensor-offset-compensation command and exposes strain ticks and
 * temperature through ManualZeroCalibrationResult. It also builds the one-byte request. On
 * success, two bytes at offset 3 hold the strain and one byte at offset 5 holds the temperature.
 * On failure both fields are -1.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.util.Convert;

public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet
        implements CyclePowerMeterControl.ManualZeroCalibrationResult {

    private final int strainTicks;
    private final int temperatureDegC;

    public CPMCPSR_StartSensorOffsetPacket(CPMCPSR_RspCode rspCode, byte[] cpmcpw_response) {
        super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);
        // A successful response must therefore hold at least six bytes, or indexing throws.
        if (success()) {
            this.strainTicks = Convert.decode2Bytes(cpmcpw_response[CPMCP_RESPONSE_WF_PARAMS_OFFSET],
                    cpmcpw_response[CPMCP_RESPONSE_WF_PARAMS_OFFSET + 1]);
            this.temperatureDegC = Convert.decode1Byte(cpmcpw_response[CPMCP_RESPONSE_WF_PARAMS_OFFSET + 2]);
        } else {
            // -1 is the value that non-success replies leave in both fields.
            this.strainTicks = -1;
            this.temperatureDegC = -1;
        }
    }

    @Override
    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }

    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC
                + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        byte[] request = { CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode(), };
        return request;
    }
}

/*
 * Base for replies to control-point commands; it stores the result code and picks a subclass by
 * the opcode being answered. create reads byte 0 as that opcode and byte 1 as the result code,
 * mapping unknown values of either to NULL. It then builds a start-sensor-offset, set-crank-length
 * or get-crank-length packet, and returns null for any other opcode. The subclass constructors
 * call success() before they read any parameter bytes.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;

public class CPMCPSR_Packet extends CPMCPS_Packet {

    /**
     * Constants are listed out of numeric order; lookups go through the code map, so their order
     * does not matter.
     */
    public enum CPMCPSR_RspCode {
        INVALID_PARAMETER(0x03), NULL(0x00), OPCODE_NOT_SUPPORTED(0x02), OPERATION_FAILED(
                0x04), SUCCESS(0x01), WF_CALIBRATION_ERROR(0x05), ;

        private final byte code;

        private static SparseArray<CPMCPSR_RspCode> codesByValue = new SparseArray<CPMCPSR_RspCode>();

        static {
            for (CPMCPSR_RspCode rspCode : CPMCPSR_RspCode.values()) {
                putCode(rspCode);
            }
        }

        private static void putCode(CPMCPSR_RspCode opcode) {
            codesByValue.put(opcode.getCode(), opcode);
        }

        private CPMCPSR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static CPMCPSR_RspCode fromCode(byte code) {
            CPMCPSR_RspCode codeEnum = codesByValue.get(code);
            return codeEnum != null ? codeEnum : CPMCPSR_RspCode.NULL;
        }
    }

    private final CPMCPSR_RspCode rspCode;

    public CPMCPSR_RspCode getRspCode() {
        return rspCode;
    }

    public CPMCPSR_Packet(Type type, CPMCPSR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * Only SUCCESS counts, so a NULL from an unknown result byte is treated as a failure too.
     */
    public boolean success() {
        return this.rspCode == CPMCPSR_RspCode.SUCCESS;
    }

    /**
     * The array needs at least two bytes here; successful subclasses read further bytes starting
     * at offset 3.
     */
    public static CPMCPSR_Packet create(byte[] response) {
        byte cpmcpw_rsp_opcode = response[CPMCP_RESPONSE_TO_OPCODE_OFFSET];
        byte cpmcpw_rsp_code = response[CPMCP_RESPONSE_CODE_OFFSET];

        CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(cpmcpw_rsp_opcode);

        CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(cpmcpw_rsp_code);

        switch (opCode) {
        case START_SENSOR_OFFSET_COMPENSATION:
            return new CPMCPSR_StartSensorOffsetPacket(rspCode, response);
        case SET_CRANK_LENGTH:
            // The set reply carries no parameters, so the response bytes are not passed on.
            return new CPMCPSR_SetCrankLengthPacket(rspCode);
        case REQUEST_CRANK_LENGTH:
            return new CPMCPSR_GetCrankLengthPacket(rspCode, response);
        default:
            return null;
        }
    }
}

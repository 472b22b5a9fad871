/*
 * Turns a raw DFU control-point reply into a typed packet. create checks the length, reads the
 * echoed opcode from byte 0 and picks a subclass. That subclass's constructor hands the bytes back
 * here, so the result code at byte 1 is decoded in one place. Subclasses only add their own
 * payload fields, read from offset 2 onward, and any request-specific length check sits in create
 * before such a subclass is built. Short arrays and unknown or unhandled opcodes are logged and
 * give null rather than an exception.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * DFU Control Point Packet Abstract Packet response base class.
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet {

    private static final Logger log = new Logger(DFUCPR_Packet.class);

    /**
     * Reply layout: byte 0 echoes the request opcode, byte 1 holds the result code, and parameters
     * start at byte 2, which is also the minimum length create accepts.
     */
    protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;
    protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;

    protected enum DFUCPR_RspCode {
        CRC_ERROR(5),
        INVALID_STATE(2),
        NOT_SUPPORTED(3),
        NULL(0x00),
        OPERATION_FAILED(6),
        SIZE_EXCEEDS_LIMIT(4),
        SUCCESS(1),
        UNSPECIFIED_ERROR(0xFF);

        private static final DFUCPR_RspCode[] codes = DFUCPR_RspCode.values();

        private final byte code;

        DFUCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Linear search over the cached values array. Codes are compared as signed bytes, so 0xFF
         * is stored as -1 and still matches a raw byte of 0xFF.
         */
        public static DFUCPR_RspCode fromCode(byte brspCode) {
            for (DFUCPR_RspCode rspCode : codes) {
                if (rspCode.getCode() == brspCode)
                    return rspCode;
            }
            // Any byte not listed, as well as 0xFF itself, maps to UNSPECIFIED_ERROR, so this
            // never returns null.
            return DFUCPR_RspCode.UNSPECIFIED_ERROR;
        }
    }

    private final DFUCPR_RspCode rspCode;

    public DFUCPR_Packet(Type type, byte[] data) {
        super(type);
        // Reads byte 1 with no length check, so callers must pass at least two bytes, as create
        // ensures.
        this.rspCode = DFUCPR_RspCode.fromCode(data[DFUCP_RESPONSE_CODE_OFFSET]);
    }

    public boolean successfull() {
        return rspCode == DFUCPR_RspCode.SUCCESS;
    }

    /**
     * Create DFUCPR_Packet
     *
     * @param data
     * @return DFUCPR_Packet
     */
    public static DFUCPR_Packet create(byte[] data) {
        if (data == null || data.length < DFUCP_RESPONSE_PARAMS_OFFSET) {
            log.e("create invalid FCPR packet length", data == null ? null : data.length);
            return null;
        }
        DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(data[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);
        if (opCode == null) {
            log.e("create unexpected FCPR op code", data[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);
            return null;
        }
        switch (opCode) {
            case START_DFU:
                return new DFUCPR_StartDfuPacket(data);
            case INIT_DFU_PARAMS:
                return new DFUCPR_InitDfuParamsPacket(data);
            case REPORT_RECEIVED_SIZE:
                // The received-size reply carries a 4-byte size after the 2-byte header, so it
                // needs at least 6 bytes before its constructor reads them.
                if (data.length < DFUCP_RESPONSE_PARAMS_OFFSET + 4) {
                    log.e("create invalid FCPR packet length", data.length);
                    return null;
                }
                return new DFUCPR_ReportReceivedSizePacket(data);
            case RECEIVE_FIRMWARE_IMAGE:
                return new DFUCPR_RecieveFirmwareImagePacket(data);
            case VALIDATE_FIRMWARE:
                return new DFUCPR_ValidateFirmwarePacket(data);
            //$CASES-OMITTED$
            default:
                log.e("create unexpected FCPR op code", opCode);
                return null;
        }
    }

}

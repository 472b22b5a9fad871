/*
 * Parses replies that arrive with the RESPONSE opcode. Byte 0 names the request being answered and
 * byte 1 the result. create picks a subclass per request and passes it the already-decoded result
 * code. Subclasses store nothing beyond that code, and callers check the outcome through
 * successful or getRspCode.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * DTCP_Packet Abstract Packet command response base class.
 */
public abstract class DTCPR_Packet extends DTCP_Packet {

    private static final Logger log8 = new Logger(DTCPR_Packet.class);

    public enum DTCPR_RspCode {
        RESERVED(0),

        SUCCESS(1),

        UNSPECIFIED_ERROR(2),

        INIT_DATA_TRANSFER_FAILED(3),

        WRONG_STATE(4),

        OPCODE_NOT_SUPPORTED(5),

        NOT_READY(6),

        ENABLE_DEBUG_FAILED(7);

        /**
         * Uses the same signed-byte keying as the opcode map; every value here is under 128, so
         * the keys equal the listed numbers.
         */
        private static final SparseArray<DTCPR_RspCode> byCode = new SparseArray<>();

        static {
            DTCPR_RspCode[] rspCodes = DTCPR_RspCode.values();
            for (DTCPR_RspCode rspCode : rspCodes) {
                byCode.put(rspCode.getCode(), rspCode);
            }
        }

        private final byte code;

        DTCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unlisted bytes fall back to UNSPECIFIED_ERROR, so this never returns null.
         */
        public static DTCPR_RspCode fromCode(byte code) {
            DTCPR_RspCode rspCode = byCode.get(code);
            if (rspCode != null)
                return rspCode;
            return DTCPR_RspCode.UNSPECIFIED_ERROR;
        }

    }

    private final DTCPR_RspCode rspCode;

    protected DTCPR_Packet(Type type, DTCPR_RspCode rspCode) {
        super(type);

        this.rspCode = rspCode;
    }

    public DTCPR_RspCode getRspCode() {
        return rspCode;
    }

    public boolean successful() {
        return (rspCode == DTCPR_RspCode.SUCCESS);
    }

    /**
     * Create DTCPR_Packet.
     *
     * @param data unit8Array of command response bytes.
     * @return DTCPR_Packet.
     */
    public static DTCPR_Packet create(byte[] data) {
        // Two bytes are the minimum: the opcode and the result code.
        if (data == null || data.length < 2) {
            log8.e("create invalid DTCP packet length", data == null ? null : data.length);
            return null;
        }
        DTCP_OpCode opCode = DTCP_OpCode.fromCode(data[0]);
        if (opCode == null) {
            log8.e("create unexpected DTCP op code", data[0]);
            return null;
        }
        // Decoded before the switch so every branch shares it. Opcodes such as DATA_PACKET or
        // CONFIG_DELETE still reach the default branch and return null.
        DTCPR_RspCode rspCode = DTCPR_RspCode.fromCode(data[1]);
        switch (opCode) {
            case CONFIG_HASH:
                return new DTCPR_ConfigHashPacket(data, rspCode);
            case INIT_DATA_TRANSFER:
                return new DTCPR_InitDataTransferPacket(data, rspCode);
            case END_TRANSFER:
                return new DTCPR_EndTransferPacket(data, rspCode);
            //$CASES-OMITTED$
            default:
                log8.e("create unexpected DTCP op code", opCode);
                return null;
        }
    }
}

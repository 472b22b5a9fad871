/*
 * Turns raw response payloads into typed response packets. create reads the op code being answered
 * from byte 0 and the response code from byte 1, then picks the subclass whose constructor decodes
 * the parameters from byte 2 onward. Each subclass passes the response code to the protected
 * constructor and checks successfull() before reading parameters, so a failed response carries no
 * decoded values. DCPR_RspCode turns raw bytes into codes through a lookup table built once when
 * the enum is initialised.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

/**
 * The base class for all packets received from DCP.
 * 
 * The <code>create</code> static method constructs subclasses based on the op code in the packet.
 */
public class DCPR_Packet extends DCP_Packet {

    /**
     * Used only to report op codes that create has no response class for.
     */
    private static final Logger log = new Logger(DCPR_Packet.class);

    /**
     * DCPR packet structure
     * <ul>
     * <li>byte 0: response to op code</li>
     * <li>byte 1: response error</li>
     * <li>bytes 2~: depends on op code</li>
     * </ul>
     */

    public enum DCPR_RspCode {
        RESERVED(0),
        SUCCESS(1),
        UNKNOWN_OPCODE(2),
        NOT_SUPPORTED(3),
        UNSPECIFIED_ERROR(4),
        ;

        /**
         * Filled in the static block below from each constant's code, so fromCode is a single
         * lookup rather than a scan of values().
         */
        private static final SparseArray<DCPR_RspCode> codesByValue = new SparseArray<DCPR_RspCode>();
        static {
            DCPR_RspCode[] values = DCPR_RspCode.values();
            for (DCPR_RspCode value : values) {
                codesByValue.put(value.getCode(), value);
            }
        }

        private final byte code;

        private DCPR_RspCode(int code) {
            // Codes are stored as bytes, so every constant's value must fit in a signed byte to
            // match the byte read from the payload.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Never returns null: any byte with no matching constant, for example 7, maps to
         * UNSPECIFIED_ERROR, so successfull() is false for it. A byte of 0 maps to RESERVED, which
         * is also not a success.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode value = codesByValue.get(code);
            if (value != null) {
                return value;
            } else {
                return UNSPECIFIED_ERROR;
            }
        }
    }

    /*
     * PACKET BYTE OFFSETS
     * - Edit the above DCPR Packet Structure when changing these
     */

    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte RESPONSE_ERROR_OFFSET    = 1;
    protected static final byte RESPONSE_PARAMS_OFFSET   = 2;

    /*
     * DCPR Response Code
     */

    private final DCPR_RspCode rspCode;

    /*
     * Constructors
     */

    protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * True only when byte 1 of the payload was exactly 1; subclasses use it to decide whether the
     * parameter bytes may be read.
     */
    public boolean successfull() {
        return rspCode == DCPR_RspCode.SUCCESS;
    }

    public DCPR_RspCode getRspCode() {
        return rspCode;
    }

    /*
     * STATIC
     */

    public static DCPR_Packet create(byte[] payload) {
        // The payload must hold at least two bytes, or these reads throw
        // ArrayIndexOutOfBoundsException before any dispatch happens.
        DCP_OpCode opCode = DCP_OpCode.fromCode(payload[RESPONSE_TO_OPCODE_OFFSET]);
        DCPR_RspCode rspCode = DCPR_RspCode.fromCode(payload[RESPONSE_ERROR_OFFSET]);

        switch (opCode) {
        case SET_BACKLIGHT:
        case GET_BACKLIGHT:
            return new DCPR_BacklightPacket(payload, rspCode);
        case SET_COLOR_INVERTED:
        case GET_COLOR_INVERTED:
            return new DCPR_ColorInvertedPacket(payload, rspCode);
        case SET_PAGE:
        case GET_PAGE:
            // The page index packet is the only one here given an explicit offset; with
            // RESPONSE_PARAMS_OFFSET it reads its value from byte 2.
            return new DCPR_PageIndexPacket(payload, RESPONSE_PARAMS_OFFSET, rspCode);
        case SET_DATE:
        case GET_DATE:
            return new DCPR_DatePacket(payload, rspCode);
        case SET_DATE_DISPLAY_OPTIONS:
        case GET_DATE_DISPLAY_OPTIONS:
            return new DCPR_DateDisplayOptionsPacket(payload, rspCode);
        case GET_CONFIG_VERSIONS:
            return new DCPR_ConfigVersionsPacket(payload, rspCode);
        case SET_AUTO_PAGE_SCROLL:
            return new DCPR_AutoPageScrollPacket(payload, rspCode);
        case SET_SLEEP_ON_DISCONNECT:
            return new DCPR_SleepOnDisconnectPacket(payload, rspCode);
        case PLAY_SOUND:
            return new DCPR_PlaySoundPacket(payload, rspCode);
        // Op codes with no response class give null, so callers of create must check for it.
        default:
            log.e("create unexpected DCPR op code", opCode);
            return null;
        }
    }
}

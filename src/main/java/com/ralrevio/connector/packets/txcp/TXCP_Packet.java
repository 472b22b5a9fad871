/*
 * Parses the leading type byte of an incoming packet and passes the rest of the decoder to the
 * event or response packet factory. It also defines the byte codes for packet types and
 * operations. Both enums store their code as a signed byte and index themselves in a SparseArray
 * by that value, so fromCode returns null for any unlisted code.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for all TXCP Packets
 * Extended by TXCPE_Packet and TXCPR_Packet
 */
public abstract class TXCP_Packet extends Packet {
    private static final Logger log = new Logger(TXCP_Packet.class);

    protected TXCP_Packet(Type type) {
        super(type);
    }

    public static TXCP_Packet create(Decoder decoder) {
        // The byte cast makes 0xFD read as -3, which matches the key stored for EventPacket
        // because the enum codes are cast the same way.
        byte code = (byte) decoder.uint8();
        TXCP_TypeCode typeCode = TXCP_TypeCode.fromCode(code);
        if (typeCode == null) {
            log.e("create invalid type code", code);
            // Unknown type codes yield null; the decoder has already advanced past the type byte.
            return null;
        }

        // The chosen factory receives the decoder positioned just after the type byte.
        switch (typeCode) {
            case EventPacket:
                return TXCPE_Packet.create(decoder);
            case ResponsePacket:
                return TXCPR_Packet.create(decoder);
            // Reached only if a constant is added to TXCP_TypeCode without a case here.
            default:
                throw new AssertionError("Unexpected type code " + typeCode);
        }
    }

    /**
     * Type Codes
     */
    public static enum TXCP_TypeCode {
        EventPacket(0xFD),
        ResponsePacket(0xFE),
        ;
        private final byte code;

        TXCP_TypeCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Filled in the static block below, because an enum constructor cannot touch this static
         * field: the constants are created before static fields are initialised.
         */
        private static final SparseArray<TXCP_TypeCode> codesByValue = new SparseArray<TXCP_TypeCode>();

        static {
            for (TXCP_TypeCode e : values()) {
                codesByValue.put(e.getCode(), e);
            }
        }

        public static TXCP_TypeCode fromCode(byte code) {
            return codesByValue.get(code);
        }
    }

    /**
     * Operation Codes
     */
    public static enum TXCP_OpCode {

        /* 1 */ GetDeviceTime(0x01),
        /* 2 */ SetDeviceTime(0x02),
        /* 11 */ GetActivityType(0x0B),
        /* 12 */ SetActivityType(0x0C),
        /* 21 */ GetActivityCalibration(0x15),
        /* 22 */ SetActivityCalibration(0x16),
        /* 23 */ ResetActivityCalibration(0x17), // Reset the ActivityType global calibration
        /* 31 */ GetCurrentSummary(0x1F),
        /* 32 */ StopActivity(0x20),
        /* 33 */ EraseActivities(0x21),

        /* 41 */ GetSummaries(0x29),
        /* 42 */ GetActivity(0x2A),

        /* 51 */ GetAppConfig(0x33),
        /* 52 */ SetAppConfig(0x34),
        /* 53 */ ResetAppConfig(0x35),

        /* 61 */ Vibrate(0x3D),

        /* 71 */ GetDump(0x47),

        /* 252 */ AbortOperation(0xFC),
        ;
        private final byte code;

        TXCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Lookup table from byte code to opcode, filled at class initialisation; fromCode returns
         * null for codes not listed, e.g. 0x03.
         */
        private static final SparseArray<TXCP_OpCode> codesByValue = new SparseArray<TXCP_OpCode>();

        static {
            for (TXCP_OpCode e : values()) {
                codesByValue.put(e.getCode(), e);
            }
        }

        public static TXCP_OpCode fromCode(byte code) {
            return codesByValue.get(code);
        }
    }

}

package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;

/**
 * Display Control Point packet base class.
 *
 * Byte 0 of every DCP message is the op code. A RESPONSE answers a request and is parsed by
 * DCPR_Packet; DISPLAY_STATE is sent by the display on its own.
 */
public abstract class DCP_Packet extends Packet {

    private static final Logger log = new Logger(DCP_Packet.class);

    /**
     * As in the sibling control points: NULL 0, RESPONSE 1, the unsolicited DISPLAY_STATE 2 (the
     * place of DTCP's PACKET_RESPONSE), then the requests numbered in pairs, set before get. A
     * request and its response use the same code.
     */
    public enum DCP_OpCode {
        NULL(0x00),
        RESPONSE(0x01),
        DISPLAY_STATE(0x02),
        SET_PAGE(0x03),
        GET_PAGE(0x04),
        SET_BACKLIGHT(0x05),
        GET_BACKLIGHT(0x06),
        SET_COLOR_INVERTED(0x07),
        GET_COLOR_INVERTED(0x08),
        SET_DATE(0x09),
        GET_DATE(0x0A),
        SET_DATE_DISPLAY_OPTIONS(0x0B),
        GET_DATE_DISPLAY_OPTIONS(0x0C),
        GET_CONFIG_VERSIONS(0x0D),
        SET_AUTO_PAGE_SCROLL(0x0E),
        SET_SLEEP_ON_DISCONNECT(0x0F),
        PLAY_SOUND(0x10),
        ;

        private static final SparseArray<DCP_OpCode> codesByValue = new SparseArray<DCP_OpCode>();
        static {
            for (DCP_OpCode value : DCP_OpCode.values()) {
                codesByValue.put(value.getCode(), value);
            }
        }

        private final byte code;

        private DCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unknown codes give NULL, never null, because the callers switch on the result.
         */
        public static DCP_OpCode fromCode(byte code) {
            DCP_OpCode value = codesByValue.get(code);
            return value != null ? value : NULL;
        }
    }

    protected DCP_Packet(Type type) {
        super(type);
    }

    /**
     * Only RESPONSE and DISPLAY_STATE are decoded; any other op code is logged and gives null.
     */
    public static DCP_Packet create(BTLECharacteristic ch) {
        // The op code comes from the characteristic, and data holds the bytes after it.
        final DCP_OpCode opCode = DCP_OpCode.fromCode(ch.getOpCode());
        final byte[] data = ch.getCommandResponseBytes();
        switch (opCode) {
        case RESPONSE:
            return DCPR_Packet.create(data);
        case DISPLAY_STATE:
            return new DCP_DisplayStatePacket(data);
        default:
            log.e("create unexpected DCP op code", opCode, ch.getOpCode());
            return null;
        }
    }
}

package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * Firmware Control Point packet base class.
 *
 * Byte 0 of every FCP message is the op code. A RESPONSE answers a command and is parsed by
 * FCPR_Packet. A PACKET_RESPONSE acknowledges one firmware write (DATA_BLOCK_START, DATA_PACKET
 * or DATA_BLOCK_END) and becomes a bare packet of type FCP_PacketResponsePacket, which is all its
 * reader checks; END_TRANSFER is answered by a RESPONSE.
 */
public class FCP_Packet extends Packet {

    private static final Logger log = new Logger(FCP_Packet.class);

    /**
     * The data transfer codes take the values the data transfer control point uses for the same
     * names (RESPONSE 1, PACKET_RESPONSE 2, INIT_DATA_TRANSFER 3, DATA_PACKET 5, END_TRANSFER 7),
     * the block start and end sit at 4 and 6, and the other commands follow from 8. A command and
     * its response use the same code.
     */
    public enum FCP_OpCode {
        NULL(0x00),
        RESPONSE(0x01),
        PACKET_RESPONSE(0x02),
        INIT_DATA_TRANSFER(0x03),
        DATA_BLOCK_START(0x04),
        DATA_PACKET(0x05),
        DATA_BLOCK_END(0x06),
        END_TRANSFER(0x07),
        REBOOT(0x08),
        READ_DEVICE_INFO(0x09),
        ENABLE_DEBUG(0x0A),
        DISABLE_DEBUG(0x0B),
        GOTO_NORDIC_DFU_MODE(0x0C),
        ;

        private static final SparseArray<FCP_OpCode> codesByValue = new SparseArray<FCP_OpCode>();
        static {
            for (FCP_OpCode value : FCP_OpCode.values()) {
                codesByValue.put(value.getCode(), value);
            }
        }

        private final byte code;

        private FCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unknown codes give NULL, never null, because the callers switch on the result.
         */
        public static FCP_OpCode fromCode(byte code) {
            FCP_OpCode value = codesByValue.get(code);
            return value != null ? value : NULL;
        }
    }

    protected FCP_Packet(Type type) {
        super(type);
    }

    @Override
    public String toString() {
        return "FCP_Packet [getType()=" + getType() + "]";
    }

    /**
     * Only RESPONSE and PACKET_RESPONSE are decoded; any other op code is logged and gives null.
     */
    public static FCP_Packet create(BTLECharacteristic ch) {
        final FCP_OpCode opCode = FCP_OpCode.fromCode(ch.getOpCode());
        switch (opCode) {
        case RESPONSE:
            return FCPR_Packet.create(ch.getCommandResponseBytes());
        case PACKET_RESPONSE:
            return new FCP_Packet(Type.FCP_PacketResponsePacket);
        default:
            log.e("create unexpected FCP op code", opCode, ch.getOpCode());
            return null;
        }
    }
}

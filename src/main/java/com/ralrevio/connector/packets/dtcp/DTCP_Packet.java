/*
 * Dispatches data-transfer control-point notifications. create takes the opcode from the
 * characteristic itself rather than from the payload. Plain responses go to DTCPR_Packet.create
 * for a second decode of the payload, and packet acknowledgements become
 * DTCP_PacketResponsePacket. The nested opcode enum is shared by the request encoders and response
 * parsers in this package. Unknown opcodes and short payloads are logged and yield null.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * DTCP Packet Abstract Packet command response base class.
 */
public abstract class DTCP_Packet extends Packet {

    private static final Logger log = new Logger(DTCP_Packet.class);

    public enum DTCP_OpCode {
        NULL(0),
        RESPONSE(1),
        PACKET_RESPONSE(2),
        INIT_DATA_TRANSFER(3),
        DATA_PACKET(5),
        END_TRANSFER(7),
        CONFIG_HASH(10),
        CONFIG_DELETE(12),
        ELEMENTS_UPDATE(11),
        UNKNOWN(255);

        /**
         * SparseArray keys are the signed byte values, so UNKNOWN (255) is stored under -1, and
         * fromCode passing a raw byte still finds it. Codes absent from the map return null.
         */
        private static final SparseArray<DTCP_OpCode> byCode = new SparseArray<>();

        static {
            DTCP_OpCode[] opCodes = DTCP_OpCode.values();
            for (DTCP_OpCode opcode : opCodes) {
                byCode.put(opcode.getCode(), opcode);
            }
        }

        private final byte code;

        DTCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DTCP_OpCode fromCode(byte code) {
            return byCode.get(code);
        }
    }

    protected DTCP_Packet(Type type) {
        super(type);
    }

    /**
     * Create DTCP_Packet
     *
     * @param ch
     * @return DTCP_Packet
     */
    public static DTCP_Packet create(BTLECharacteristic ch) {
        final byte[] data = ch.getCommandResponseBytes();
        // The notification's own opcode decides the branch; the payload's first byte is only read
        // later, by the chosen parser.
        final DTCP_OpCode opCode = DTCP_OpCode.fromCode(ch.getOpCode());
        if (opCode == null) {
            log.e("create unexpected DCP op code", ch.getOpCode());
            return null;
        }
        switch (opCode) {
            case RESPONSE:
                return DTCPR_Packet.create(data);
            case PACKET_RESPONSE:
                // An acknowledgement must carry at least its one sequence byte, which is read at
                // index 0.
                if (data == null || data.length < 1) {
                    log.e("create invalid DCP packet length", data == null ? null : data.length);
                    return null;
                }
                return new DTCP_PacketResponsePacket(data);
            //$CASES-OMITTED$
            default:
                log.e("create unexpected DCP op code", opCode);
                return null;
        }
    }

}

/*
 * Turns the bytes of a power-meter control-point characteristic into typed packet objects. The
 * opcode enum maps each one-byte code to its constant through a SparseArray that is filled once in
 * a static block, and any unknown code maps to NULL. create reads the opcode from the
 * characteristic and passes only RESPONSE frames on to CPMCPSR_Packet.create, together with the
 * command-response bytes. The offset constants give the byte layout that the response subclasses
 * read from that same array.
 */
package com.ralrevio.connector.packets.cpmcps;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_Packet;

/**
 * Base class for cycle power meter control point packets.
 */
public abstract class CPMCPS_Packet extends Packet {
    private static final Logger log = new Logger(CPMCPS_Packet.class);

    /**
     * Layout of a response frame: byte 0 is the opcode being answered, byte 1 is the result code,
     * and parameters start at byte 2.
     */
    protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 1;
    protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 2;

    /**
     * In the WF layout the error byte takes the first parameter slot (2), so WF parameters start
     * one byte later, at 3.
     */
    protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET = CPMCP_RESPONSE_PARAMETER_OFFSET;
    protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = CPMCP_RESPONSE_PARAMETER_OFFSET + 1;

    public enum CPMCPS_OpCode {
        NULL(0x00), SET_CUMMULATIVE_VALUE(0x01), UPDATE_SENSOR_LOCATION(0x02), REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03), SET_CRANK_LENGTH(
                0x04), REQUEST_CRANK_LENGTH(0x05), SET_CHAIN_LENGTH(0x06), REQUEST_CHAIN_LENGTH(0x07), SET_CHAIN_WEIGHT(0x08), REQUEST_CHAIN_WEIGHT(0x09), SET_SPAN_LENGTH(
                0x0A), REQUEST_SPAN_LENGTH(0x0B), START_SENSOR_OFFSET_COMPENSATION(0x0C), MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D), REQUEST_SENSOR_SAMPLING_RATE(
                0x0E), REQUEST_FACTORY_CALIBRATION_DATE(0x0F), RESPONSE(0x20),;

        private final byte code;

        /**
         * Keys are the byte codes widened to int, so put and fromCode must both use the same
         * sign-extended value.
         */
        private static final SparseArray<CPMCPS_OpCode> codesByValue = new SparseArray<CPMCPS_OpCode>();

        static {
            for (CPMCPS_OpCode opCode : CPMCPS_OpCode.values()) {
                putCode(opCode);
            }
        }

        private static void putCode(CPMCPS_OpCode opcode) {
            codesByValue.put(opcode.getCode(), opcode);
        }

        private CPMCPS_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Takes an int, so a byte argument is sign-extended first; every code here is below 0x80,
         * so that never changes a lookup.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            CPMCPS_OpCode codeEnum = codesByValue.get(code);
            return codeEnum != null ? codeEnum : CPMCPS_OpCode.NULL;
        }
    }

    public CPMCPS_Packet(Type type) {
        super(type);
    }

    public static CPMCPS_Packet create(BTLECharacteristic characteristic) {
        byte[] cpmcpw_packet = characteristic.getCommandResponseBytes();
        byte opcode = characteristic.getOpCode();

        switch (CPMCPS_OpCode.fromCode(opcode)) {
        case RESPONSE:
            return CPMCPSR_Packet.create(cpmcpw_packet);

        default:
            // Logs both the enum and the raw byte, because the enum alone shows NULL for every
            // unknown code.
            log.e("create unrecognized op code", CPMCPS_OpCode.fromCode(opcode), opcode);
            return null;
        }
    }
}

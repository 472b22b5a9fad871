/*
 * Turns the bytes of the cycle power control-point characteristic into typed packet objects. The
 * opcode enum groups general, trainer and KURT commands, and maps each code to its constant
 * through a SparseArray filled once in a static block. Unknown codes map to NULL (0xFF). create
 * looks up the characteristic's opcode and sends RESPONSE frames to CPMCPWR_Packet.create. It
 * builds spindown-result, set-C and set-grade packets directly from the full command-response
 * array. Any other opcode is logged and returns null.
 */
package com.ralrevio.connector.packets.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_Packet;

/**
 * Base class for Cycle Power Control Point GATT characteristic write packet.
 */
public abstract class CPMCPW_Packet extends Packet {
    private static final Logger log = new Logger(CPMCPW_Packet.class);

    /**
     * Codes of 0x80 and above become negative bytes, e.g. 0x8a is stored as -118. Both put and
     * fromCode use that same byte value, so lookups still match.
     */
    public static enum CPMCPW_OpCode {
        RESPONSE(0x01), RESERVED_02(0x02),

        FACTORY_CALIBRATE(0x03), SET_SLOPE(0x04), SET_TEMP_SLOPE(0x05), ENABLE_ANT_RADIO(
                0x06), ASSIGN_DEVICE_INFO(0x07), READ_TEMPERATURE(0x08), READ_CALIBRATION(0x09), READ_DEVICE_INFO(0x0A), SET_DEVICE_CAPABILITIES(
                0x0b), READ_DEVICE_CAPABILITIES(0x0c),

        RESERVED_20(0x20), READ_ACCELEROMETER(0x21),

        TRAINER_SET_RESISTANCE_MODE(0x40), TRAINER_SET_STANDARD_MODE(0x41), TRAINER_SET_ERG_MODE(
                0x42), TRAINER_SET_SIM_MODE(0x43), TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44), TRAINER_SET_C(
                0x45), TRAINER_SET_GRADE(0x46), TRAINER_SET_WIND_SPEED(
                0x47), TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48), TRAINER_INIT_SPINDOWN(0x49), TRAINER_READ_MODE(
                0x4A), TRAINER_SET_FTP_MODE(0x4b), TRAINER_CONNECT_ANT_SENSOR(0x4f),
        TRAINER_TEST_OP(0x50),

        TRAINER_SET_CONTROL_PASSCODE(0x51), TRAINER_RESET_CONTROL_PASSCODE(0x52), TRAINER_ENABLE_CONTROL(0x53),

        TRAINER_SPINDOWN_RESULT(0x5a),

        KURT_SET_DRIVE_CIRCUMFERENCE(0x80), KURT_SET_SPINDOWN_PARAMS(0x81), KURT_SET_DRAG_PARAMS(
                0x82), KURT_SET_MOMENT_OF_INERTIA(0x83), KURT_SPINDOWN_RESULT(0x8a),

        /**
         * 0xFF becomes byte -1, so fromCode(-1) finds NULL in the map, the same constant it
         * returns for unmapped codes.
         */
        NULL(0xFF),;

        private final byte code;

        private static SparseArray<CPMCPW_OpCode> codesByValue = new SparseArray<CPMCPW_OpCode>();
        static {
            for (CPMCPW_OpCode opCode : CPMCPW_OpCode.values()) {
                putCode(opCode);
            }
        }

        private static void putCode(CPMCPW_OpCode opcode) {
            codesByValue.put(opcode.getCode(), opcode);
        }

        private CPMCPW_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static CPMCPW_OpCode fromCode(byte code) {
            CPMCPW_OpCode codeEnum = codesByValue.get(code);
            return codeEnum != null ? codeEnum : CPMCPW_OpCode.NULL;
        }
    }

    protected CPMCPW_Packet(Type type) {
        super(type);
    }

    public static CPMCPW_Packet create(BTLECharacteristic characteristic) {
        byte[] cpmcpw_packet = characteristic.getCommandResponseBytes();
        // The opcode is taken from the characteristic rather than from the byte array that is
        // handed to the packets.
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(characteristic.getOpCode());
        switch (opCode) {
        case RESPONSE:
            return CPMCPWR_Packet.create(cpmcpw_packet);
        case TRAINER_SPINDOWN_RESULT:
            return new CPMCPW_SpindownResultPacket(cpmcpw_packet);
        case TRAINER_SET_C:
            return new CPMCPW_SetRollingResistancePacket(cpmcpw_packet);
        case TRAINER_SET_GRADE:
            return new CPMCPW_SetGradePacket(cpmcpw_packet);
        default:
            // Only the enum is logged, so every unmapped byte appears as NULL.
            log.e("create unrecognized op code", opCode);
            return null;
        }
    }
}

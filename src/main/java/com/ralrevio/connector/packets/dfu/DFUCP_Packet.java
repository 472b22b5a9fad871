/*
 * Builds DFU control point packets from a BLE characteristic. create maps the characteristic's op
 * code byte to DFUCP_OpCode and picks a packet type: response codes go to DFUCPR_Packet.create
 * with the command response bytes, and receipt notifications and product ID replies are built
 * directly. Any other op code gives null.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

/**
 * DFU Control Point Packet.
 */
@SuppressWarnings("unused")
public abstract class DFUCP_Packet extends Packet {

    public enum DFUCP_OpCode {
        NULL(0x00),
        START_DFU(0x01),
        INIT_DFU_PARAMS(0x02),
        RECEIVE_FIRMWARE_IMAGE(0x03),
        VALIDATE_FIRMWARE(0x04),
        ACTIVATE_AND_RESET(0x05),
        RESET_SYSTEM(0x06),
        REPORT_RECEIVED_SIZE(0x07),
        RECEIPT_NOTIFICATION_REQUEST(0x08),
        RESPONSE_CODE(0x10),
        RECEIPT_NOTIFICATION(0x11),
        REQUEST_PRODUCT_ID(0x30),
        EXIT_DFU(0x31),
        HARD_RESET(0x32),
        ;

        /**
         * values() builds a new array on each call, so it is cached once for the linear scan in
         * fromCode.
         */
        private static final DFUCP_OpCode[] VALUES = DFUCP_OpCode.values();

        private final byte code;

        private DFUCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DFUCP_OpCode fromCode(byte code) {
            for (DFUCP_OpCode value : VALUES) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            // Bytes with no matching op code fall back to NULL, which create's default branch
            // turns into a null result.
            return NULL;
        }
    }

    protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;

    public static DFUCP_Packet create(BTLECharacteristic characteristic) {
        byte[] payload = characteristic.getCommandResponseBytes();

        DFUCP_OpCode opcode = DFUCP_OpCode.fromCode(characteristic.getOpCode());

        switch (opcode) {
        case RESPONSE_CODE:
            // Response code packets get their own decoding, handed off with the same payload
            // bytes.
            return DFUCPR_Packet.create(payload);
        case RECEIPT_NOTIFICATION:
            return new DFUCP_ReceiptNotificationPacket(payload);
        case REQUEST_PRODUCT_ID:
            return new DFUCP_RequestProductIdPacket(payload);
        default:
            return null;
        }
    }

    public DFUCP_Packet(Type type) {
        super(type);
    }

}

/*
 * Reply to the init-data-transfer request holding only its result code, and encodeRequest
 * announces a configuration upload by its size and checksum.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.data.BTLEDataStream;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public DTCPR_InitDataTransferPacket(byte[] data, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(byte[] configBytes) {
        // Seven bytes: the opcode, the fixed value 1, the length low then high byte (520 gives
        // 0x08, 0x02), the CRC-16 of the bytes low then high, and the fixed value 2. Lengths over
        // 65535 are truncated.
        int crc16 = BTLEDataStream.computeCRC16(configBytes);
        return new byte[]{
                DTCP_OpCode.INIT_DATA_TRANSFER.getCode(), 1,
                (byte) (configBytes.length & 0xFF),
                (byte) (configBytes.length >> 8 & 0xFF),
                (byte) (crc16),
                (byte) (crc16 >> 8),
                2,
        };
    }

}

/*
 * Parses firmware control point responses. create checks the length, reads byte 0 as the op code
 * being answered and builds the matching subclass. That subclass's constructor reads the result
 * code from byte 1 through this base class, then reads its own parameters from offset 2 after
 * checking successfull(). Unknown op codes and short arrays are logged and give null.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet.DTCPR_RspCode;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * Firmware Control Point response base class.
 */
public abstract class FCPR_Packet extends FCP_Packet {

    private static final Logger log = new Logger(FCPR_Packet.class);

    protected static final int FCPR_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int FCPR_RESPONSE_CODE_OFFSET = 1;
    protected static final int FCPR_RESPONSE_PARAMS_OFFSET = 2;

    /**
     * Result codes are those of the data transfer control point, whose list already names the
     * firmware failures (INIT_DATA_TRANSFER_FAILED, ENABLE_DEBUG_FAILED).
     */
    private final DTCPR_RspCode rspCode;

    public FCPR_Packet(Type type, byte[] data) {
        super(type);
        // The result code is read without a length check, so building a subclass directly needs at
        // least two bytes; create ensures that.
        this.rspCode = DTCPR_RspCode.fromCode(data[FCPR_RESPONSE_CODE_OFFSET]);
    }

    public boolean successfull() {
        // Any result code other than SUCCESS counts as failure.
        return rspCode == DTCPR_RspCode.SUCCESS;
    }

    /**
     * Create FCPR_Packet
     *
     * @param data
     * @return FCPR_Packet
     */
    public static FCPR_Packet create(byte[] data) {
        // Two bytes are the minimum, so a bare answer with no parameters still passes.
        if (data == null || data.length < FCPR_RESPONSE_PARAMS_OFFSET) {
            log.e("create invalid FCPR packet length", data == null ? null : data.length);
            return null;
        }
        // Byte 0 names the command answered, so a response whose byte 0 is 3 builds
        // FCPR_InitDataTansferPacket.
        FCP_OpCode opCode = FCP_OpCode.fromCode(data[FCPR_RESPONSE_TO_OPCODE_OFFSET]);
        switch (opCode) {
            case READ_DEVICE_INFO:
                return new FCPR_ReadDeviceInfoPacket(data);
            case INIT_DATA_TRANSFER:
                return new FCPR_InitDataTansferPacket(data);
            case END_TRANSFER:
                return new FCPR_EndTransferPacket(data);
            case ENABLE_DEBUG:
                return new FCPR_EnableDebugPacket(data);
            case DISABLE_DEBUG:
                return new FCPR_DisableDebugPacket(data);
            case GOTO_NORDIC_DFU_MODE:
                return new FCPR_GoToNordicDfuModePacket(data);
            //$CASES-OMITTED$
            default:
                log.e("create unexpected FCPR op code", opCode);
                return null;
        }
    }

}

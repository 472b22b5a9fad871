package com.ralrevio.connector.packets.firmware.response;

/**
 * Answer to GOTO_NORDIC_DFU_MODE; only the response code is kept.
 */
public class FCPR_GoToNordicDfuModePacket extends FCPR_Packet {

    public FCPR_GoToNordicDfuModePacket(byte[] data) {
        super(Type.FCPR_GoToNordicDfuModePacket, data);
    }

    @Override
    public String toString() {
        return "FCPR_GoToNordicDfuModePacket [successfull()=" + successfull() + "]";
    }
}

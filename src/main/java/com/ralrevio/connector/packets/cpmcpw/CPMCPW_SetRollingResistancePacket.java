/*
 * Built by CPMCPW_Packet.create for the TRAINER_SET_C opcode; it carries no decoded fields, only
 * its packet type.
 */
package com.ralrevio.connector.packets.cpmcpw;

public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

    public CPMCPW_SetRollingResistancePacket(byte[] cpmcpw_packet) {
        super(Type.CPMCPW_SetRollingResistancePacket);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket []";
    }
}

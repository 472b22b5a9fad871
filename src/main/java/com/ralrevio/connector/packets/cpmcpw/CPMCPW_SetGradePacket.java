/*
 * A set-grade control-point command; it has no decoded fields and is identified only by its packet
 * type.
 */
package com.ralrevio.connector.packets.cpmcpw;

public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

    public CPMCPW_SetGradePacket(byte[] cpmcpw_packet) {
        super(Type.CPMCPW_SetGradePacket);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket []";
    }
}

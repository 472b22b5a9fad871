package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_GRADE */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetGradePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetGradePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet for configuring settings on the peripheral.
   * 
   * Arguments: OPCODE ushort gradeValue
   * 
   * @param gradeValue
   *          [-1.0, +1.0]
   * @return byte[3]
   */
  public static byte[] encodeRequest(float gradeValue) {
    byte[] request = new byte[3];

    // Maps [-1.0, +1.0] onto the unsigned 16-bit range: (gradeValue + 1.0) * 65536 / 2
    float centered = gradeValue + 1.0f;
    // Worked values: 0.0 gives 32768, -0.5 gives 16384, and -1.0 gives 0. The int cast below
    // truncates toward zero.
    float uConverted = (centered * 65536.0f) / 2.0f;
    int targetInt = WFUtility.USHORT(Math.min((int) uConverted, 0xFFFF));

    request[0] = CPMCPW_OpCode.TRAINER_SET_GRADE.getCode();
    // Low byte first.
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

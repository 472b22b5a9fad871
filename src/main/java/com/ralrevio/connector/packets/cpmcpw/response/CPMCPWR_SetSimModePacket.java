/*
 * Acknowledges TRAINER_SET_SIM_MODE with only a response code, and encodes the 7-byte request
 * carrying grade, crr and cwa.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_SIM_MODE */
public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetSimModePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetSimModePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetSimModePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 7 byte packet.
   * 
   * Arguments: OPCODE ushort grade ushort crr ushort cwa
   * 
   * @param grade
   * @param crr
   * @param cwa
   * @return byte[7]
   */
  public static byte[] encodeRequest(float grade, float crr, float cwa) {
    byte[] request = new byte[7];

    // Each value is scaled, truncated toward zero by the int cast and passed through
    // WFUtility.USHORT. Grade 2.5 becomes 250 and cwa 0.5 becomes 500.
    int gradeInt = WFUtility.USHORT((int) (grade * 100.0f));
    int crrInt = WFUtility.USHORT((int) (crr * 1000.0f));
    int cwaInt = WFUtility.USHORT((int) (cwa * 1000.0f));

    request[0] = CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode();
    // Each field is written low byte first: 500 (0x01F4) goes out as 0xF4, 0x01.
    request[1] = (byte) gradeInt;
    request[2] = (byte) (gradeInt >> 8);
    request[3] = (byte) crrInt;
    request[4] = (byte) (crrInt >> 8);
    request[5] = (byte) cwaInt;
    request[6] = (byte) (cwaInt >> 8);

    return request;
  }

}

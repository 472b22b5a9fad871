package com.ralrevio.connector.packets.cpmcpw.response;

/** Response to TRAINER_SET_STANDARD_MODE */
public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetStandardModePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetStandardModePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetStandardModePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 2 byte packet.
   * 
   * Arguments: OPCODE ubyte level
   * 
   * @param level
   *          [0, 9]
   * @return byte[2]
   */
  public static byte[] encodeRequest(int level) {
    return new byte[] { CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(), (byte) level };
  }

}

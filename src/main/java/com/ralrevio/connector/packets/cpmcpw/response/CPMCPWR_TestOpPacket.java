package com.ralrevio.connector.packets.cpmcpw.response;

/** Response to TRAINER_TEST_OP */
public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

  public CPMCPWR_TestOpPacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_TestOpPacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_TestOpPacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns the single opcode byte, since this request takes no arguments.
   * 
   * @return the opcode byte
   */
  public static byte encodeRequest() {
    return CPMCPW_OpCode.TRAINER_TEST_OP.getCode();
  }

}

package com.ralrevio.connector.packets.cpmcpw.response;

/**
 * Response to TRAINER_SET_ERG_MODE.
 */
public class CPMCPWR_SetErgModePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetErgModePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetErgModePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetErgModePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet for configuring settings on the peripheral.
   * 
   * Arguments: OPCODE ushort ergValue
   * 
   * @param ergValue
   * @return byte[3]
   */
  public static byte[] encodeRequest(int ergValue) {
    byte[] request = new byte[3];

    request[0] = CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode();
    // ergValue goes low byte first, so 250 is sent as 0xFA then 0x00. Bits above 16 are dropped.
    request[1] = (byte) ergValue;
    request[2] = (byte) (ergValue >> 8);

    return request;
  }

}

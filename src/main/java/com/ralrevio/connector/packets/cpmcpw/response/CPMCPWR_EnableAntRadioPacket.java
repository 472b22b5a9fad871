package com.ralrevio.connector.packets.cpmcpw.response;

/**
 * Response to commands that change the ANT Radio status.
 */
public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

  /**
   * Holds only the response code, because the response carries no parameters.
   */
  public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_EnableAntRadioPacket, rspCode);
  }
  
  @Override
  public String toString() {
    return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
  }
  
  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 2 byte packet for enabling or disabling the ANT radio.
   * 
   * Arguments:
   * OPCODE boolean enable
   * 
   * @param enable
   * @return byte[2]
   */
  public static byte[] encodeRequest(boolean enable) {
    byte[] request = new byte[2];
    
    request[0] = CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode();
    // True is sent as 1 and false as 0. No other value reaches the wire.
    request[1] = (byte) (enable ? 1 : 0);
    
    return request;
  }
  
}

package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to SET_TEMP_SLOPE */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetTempSlopePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 5 byte packet setting the temperature slope.
   * 
   * Arguments: OPCODE short tempSlope ushort token
   * 
   * The slope goes in thousandths as a signed 16-bit value, the unit READ_CALIBRATION reports it
   * in, so -1.5 is sent as -1500 (0x24 0xFA).
   * 
   * @param slope
   * @param token
   * @return byte[5]
   */
  public static byte[] encodeRequest(float slope, int token) {
    byte[] request = new byte[5];

    int slopeInt = WFUtility.USHORT(Math.round(slope * 1000.0f));

    request[0] = CPMCPW_OpCode.SET_TEMP_SLOPE.getCode();
    request[1] = (byte) slopeInt;
    request[2] = (byte) (slopeInt >> 8);
    request[3] = (byte) token;
    request[4] = (byte) (token >> 8);

    return request;
  }

}

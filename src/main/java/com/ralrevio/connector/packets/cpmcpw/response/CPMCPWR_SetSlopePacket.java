package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to SET_SLOPE */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetSlopePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 5 byte packet setting the strain gauge slope.
   * 
   * Arguments: OPCODE ushort slope ushort token
   * 
   * The slope goes in the raw counts READ_CALIBRATION reports, the inverse of its 0.000002
   * scale, so 0.1 is sent as 50000; the write and the read use one unit.
   * 
   * @param slope
   * @param token
   * @return byte[5]
   */
  public static byte[] encodeRequest(float slope, int token) {
    byte[] request = new byte[5];

    int slopeInt = WFUtility.USHORT(Math.round(slope / 0.000002f));

    request[0] = CPMCPW_OpCode.SET_SLOPE.getCode();
    request[1] = (byte) slopeInt;
    request[2] = (byte) (slopeInt >> 8);
    request[3] = (byte) token;
    request[4] = (byte) (token >> 8);

    return request;
  }

}

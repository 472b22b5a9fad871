package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_WIND_SPEED */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

  public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetWindSpeedPacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet.
   * 
   * Arguments: OPCODE ushort windSpeed
   * 
   * The speed is sent in thousandths, so 30.0 gives 30000, within 16 bits for the accepted 0 to 30.
   * 
   * @param windSpeed
   * @return byte[3]
   */
  public static byte[] encodeRequest(float windSpeed) {
    byte[] request = new byte[3];

    int targetInt = WFUtility.USHORT((int) (windSpeed * 1000.0f));

    request[0] = CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode();
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

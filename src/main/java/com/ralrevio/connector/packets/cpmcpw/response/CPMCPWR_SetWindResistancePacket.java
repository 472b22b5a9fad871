package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_C */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetWindResistancePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet.
   * 
   * Arguments: OPCODE ushort windResistance
   * 
   * The coefficient is scaled by 1000 like cwa in the sim mode request, so 0.6 gives 600.
   * 
   * @param windResistance
   * @return byte[3]
   */
  public static byte[] encodeRequest(float windResistance) {
    byte[] request = new byte[3];

    int targetInt = WFUtility.USHORT((int) (windResistance * 1000.0f));

    request[0] = CPMCPW_OpCode.TRAINER_SET_C.getCode();
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

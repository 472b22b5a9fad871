package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/**
 * Acknowledgement of TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF, holding only the response code.
 */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetRollingResistancePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet to configure the Crr on the peripheral, sent as the value scaled by
   * 10000.
   * 
   * @param encodedValue
   * @return byte[3]
   */
  public static byte[] encodeRequest(float encodedValue) {
    byte[] request = new byte[3];

    // A Crr of 0.004 becomes 40. The int cast truncates, so any precision finer than 0.0001 is
    // lost.
    int targetInt = WFUtility.USHORT((int) (encodedValue * 10000.0f));

    request[0] = CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode();
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

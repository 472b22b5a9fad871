package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_RESISTANCE_MODE */
public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetResistanceModePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetResistanceModePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetResistanceModePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet for configuring mode values on the peripheral.
   * 
   * @param resistanceLevel
   *          The percent resistance to apply the trainer's pure resistance brake between [0.0f,
   *          1.0f].
   * @return byte[3]
   */
  public static byte[] encodeRequest(float resistanceLevel) {
    byte[] request = new byte[3];

    // (1 - level) * (2^14 - 1)
    int targetInt = (int) ((1.f - resistanceLevel) * 16383.0f);
    // The scale is inverted: level 0.0 gives 16383 and 1.0 gives 0. Level 0.5 gives 8191, because
    // the cast truncates 8191.5.
    targetInt = WFUtility.USHORT(targetInt);

    request[0] = CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode();
    // Low byte first.
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

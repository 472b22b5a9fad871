package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/** Response to TRAINER_SET_WHEEL_CIRCUMFERENCE */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_SetWheelCircumferencePacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 3 byte packet.
   * 
   * Arguments: OPCODE ushort wheelCircumference
   * 
   * The circumference in mm is sent in tenths, so 2096.5 gives 20965; tenths keep any wheel
   * below 6.5 m within 16 bits.
   * 
   * @param wheelCircumference
   * @return byte[3]
   */
  public static byte[] encodeRequest(float wheelCircumference) {
    byte[] request = new byte[3];

    int targetInt = WFUtility.USHORT((int) (wheelCircumference * 10.0f));

    request[0] = CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode();
    request[1] = (byte) targetInt;
    request[2] = (byte) (targetInt >> 8);

    return request;
  }

}

package com.ralrevio.connector.packets.cpmcpw.response;

/**
 * Acknowledgement of ASSIGN_DEVICE_INFO. It holds only the response code, because the response
 * carries no parameters.
 */
public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

  public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode rspCode) {
    super(Type.CPMCPWR_AssignDeviceInfoPacket, rspCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // SEND LOGIC
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Returns a 9 byte packet for assigning device info (ant id, capabilities and serial number) to
   * the peripheral.
   * 
   * Arguments: OPCODE uint16 antId uint16 capabilities uint32 serialNumber
   * 
   * @param antId
   * @param capabilities
   * @param serialNumber
   * @return byte[9]
   */
  public static byte[] encodeRequest(int antId, int capabilities, long serialNumber) {
    byte[] request = new byte[9];
    
    request[0] = CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode();
    // Every field goes low byte first, so antId 0x1234 is sent as 0x34 then 0x12. Bits above 16 of
    // antId and capabilities, and above 32 of serialNumber, are dropped.
    request[1] = (byte) antId;
    request[2] = (byte) (antId >> 8);
    request[3] = (byte) capabilities;
    request[4] = (byte) (capabilities >> 8);
    request[5] = (byte) serialNumber;
    request[6] = (byte) (serialNumber >> 8);
    request[7] = (byte) (serialNumber >> 16);
    request[8] = (byte) (serialNumber >> 24);

    return request;
  }
  
}

package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

/** Response carrying the device capabilities */
public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

  private final int deviceCapabilities;

	public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, rspCode);

		// The two parameter bytes are read only on success, so a failed response may be only the
		// code bytes long.
		if (rspCode.success()) {
		  deviceCapabilities = Decode.uint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0], data[WCPMCP_RESPONSE_PARAMS_OFFSET + 1]);
		}
		else {
		  // -1 marks a failed read. Check success() before using the value.
		  deviceCapabilities = -1;
		}
	}
	
	public int getDeviceCapabilities() {
    return deviceCapabilities;
  }

  @Override
	public String toString() {
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns a 3 byte packet to initiate a read of the Device Capabilities.
	 * 
	 * Arguments: OPCODE uint16 address
	 * 
	 * @param address
	 * @return byte[3]
	 */
	public static byte[] encodeRequest(int address) {
		byte[] request = new byte[3];

		request[0] = CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
		// The address goes low byte first, and bits above 16 are dropped.
		request[1] = (byte) address;
		request[2] = (byte) (address >> 8);

		return request;
	}

}

/*
 * Decodes the device-info response into the serial number and ANT id, exposed through
 * BikeTrainer.DeviceInfo, and encodes the 3-byte request that reads it from an address.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.util.Convert;

/** Response carrying the serial number and ANT id */
public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

  private final long serialNumber;

  private final int antId;

	public CPMCPWR_ReadDeviceInfoPacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_ReadDeviceInfoPacket, rspCode);

		// The serial number comes first, in four bytes at offsets 3 to 6. The assign-device-info
		// request uses a different order and starts with the ANT id.
		serialNumber = Convert.decode4Bytes(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0],
		                                    data[WCPMCP_RESPONSE_PARAMS_OFFSET + 1],
		                                    data[WCPMCP_RESPONSE_PARAMS_OFFSET + 2],
		                                    data[WCPMCP_RESPONSE_PARAMS_OFFSET + 3]);
		// The ANT id follows in two bytes at offsets 7 and 8. Both fields are read regardless of
		// the response code, so data needs at least 9 bytes.
		antId = Convert.decode2Bytes(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 4],
		                               data[WCPMCP_RESPONSE_PARAMS_OFFSET + 5]);
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns a 3 byte packet to initiate a read of the Device Info.
	 * 
	 * Arguments: OPCODE uint16 address
	 * 
	 * @param address
	 * @return byte[3]
	 */
	public static byte[] encodeRequest(int address) {
		byte[] request = new byte[3];

		request[0] = CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
		// Low byte first, as in the other address-based read requests.
		request[1] = (byte) address;
		request[2] = (byte) (address >> 8);

		return request;
	}

	@Override
  public long getSerialNumber() {
    return serialNumber;
  }

  @Override
  public int getAntId() {
    return antId;
  }

  @Override
	public String toString() {
    return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
  }

}

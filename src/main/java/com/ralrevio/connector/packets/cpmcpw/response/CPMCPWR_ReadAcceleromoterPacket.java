/*
 * Decodes the accelerometer read response into three signed axis values exposed through
 * BikeTrainer.AccelerometerInfo, and builds the one-byte request that asks for them.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

/** Response carrying the accelerometer axis values */
public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

  private final int x_axis;
  private final int y_axis;
  private final int z_axis;

	public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_ReadAccelerometerPacket, rspCode);
		// Only a SUCCESS response is decoded. The six parameter bytes at offsets 3 to 8 hold x, y
		// and z in that order, so data needs at least 9 bytes.
		if (rspCode.success()) {
			x_axis = Decode.sint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0],
			                       data[WCPMCP_RESPONSE_PARAMS_OFFSET + 1]);
			y_axis = Decode.sint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 2],
			                       data[WCPMCP_RESPONSE_PARAMS_OFFSET + 3]);
			z_axis = Decode.sint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 4],
			                       data[WCPMCP_RESPONSE_PARAMS_OFFSET + 5]);
		} else {
			// -1 marks a failed read, but it is also a possible signed reading, so callers should
			// check success() before using the axes.
			x_axis = -1;
			y_axis = -1;
			z_axis = -1;
		}
	}

	@Override
  public int getXAxis() {
		return x_axis;
	}

	@Override
  public int getYAxis() {
		return y_axis;
	}

	@Override
  public int getZAxis() {
		return z_axis;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis + ", y_axis=" + y_axis + ", z_axis=" + z_axis + ", getResponseCode()=" + getRspCode() + "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	public static byte encodeRequest() {
		return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
	}

}

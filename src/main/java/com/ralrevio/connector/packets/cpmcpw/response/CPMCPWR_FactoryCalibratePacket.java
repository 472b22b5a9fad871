package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.Convert;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

	private final int strainTicks;

	public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_FactoryCalibratePacket, rspCode);

		// Read the parameter bytes whatever the response code is, when they are present.
		// A response without them leaves strainTicks at 0.
		if (data.length >= WCPMCP_RESPONSE_PARAMS_OFFSET + 2) {
			strainTicks = Convert.decode2Bytes(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0],
					data[WCPMCP_RESPONSE_PARAMS_OFFSET + 1]);
		} else {
			strainTicks = 0;
		}
	}

	public int getStrainTicks() {
		return strainTicks;
	}

	@Override
	public String toString() {
		return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + strainTicks + ", getResponseCode()="
				+ getRspCode() + "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns a 4 byte packet to trigger a factory calibration on the peripheral.
	 * 
	 * @param rpm
	 * @param forceCalibrate
	 * @return byte[4]
	 */
	public static byte[] encodeRequest(int rpm, byte forceCalibrate) {
		byte[] request = new byte[4];

		request[0] = CPMCPW_OpCode.FACTORY_CALIBRATE.getCode();
		// rpm goes low byte first, and bits above 16 are dropped. forceCalibrate is copied
		// unchanged as the last byte.
		request[1] = (byte) rpm;
		request[2] = (byte) (rpm >> 8);
		request[3] = forceCalibrate;

		return request;
	}

}

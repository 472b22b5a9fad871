/*
 * Decodes the read-calibration response into the raw strain slope, its scaled form, the
 * temperature slope and the dpot byte, exposed through BikeTrainer.CalibrationInfo, and encodes
 * the request carrying the address to read.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

/** Response carrying the calibration parameters */
public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {

	private final int slope;

	private final double strainGaugeSlope;

	private final double temperatureSlope;

	private final int dpot;

	public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_ReadCalibrationPacket, rspCode);

		// Parameters are decoded whatever the response code is, so data needs at least 8 bytes
		// even for a failed read.
		slope = Decode.uint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0], data[WCPMCP_RESPONSE_PARAMS_OFFSET + 1]);
		// Scaled by 0.000002; a raw slope of 5000 gives 0.01.
		strainGaugeSlope = slope * 0.000002;

		int tempSlope = Decode.sint16(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 2],
		                              data[WCPMCP_RESPONSE_PARAMS_OFFSET + 3]);
		// Signed value in thousandths; a raw -250 gives -0.25.
		temperatureSlope = tempSlope / 1000.0;

		// Single unsigned byte at offset 7.
		dpot = Decode.uint8(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 4]);
	}

	@Override
	public int getSlope() {
		return slope;
	}

	@Override
	public double getStrainGaugeSlope() {
		return strainGaugeSlope;
	}

	@Override
	public double getTemperatureSlope() {
		return temperatureSlope;
	}

	@Override
	public int getDpot() {
		return dpot;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope="
				+ strainGaugeSlope + ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot
				+ "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns a 3 byte packet to initiate a read of the calibration parameters.
	 * 
	 * Arguments: OPCODE uint16 address
	 * 
	 * @param address
	 * @return byte[3]
	 */
	public static byte[] encodeRequest(int address) {
		// The address goes out low byte first: 0x0102 becomes the opcode, then 0x02, 0x01.
		byte[] request = new byte[3];

		request[0] = CPMCPW_OpCode.READ_CALIBRATION.getCode();
		request[1] = (byte) address;
		request[2] = (byte) (address >> 8);

		return request;
	}

}

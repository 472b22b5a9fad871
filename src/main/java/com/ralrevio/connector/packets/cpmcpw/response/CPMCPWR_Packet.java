/*
 * Decodes the bytes the peripheral returns for a control-point command into typed response
 * objects. create reads the echoed opcode from byte 0 and the response code from byte 1, then
 * picks the subclass for that opcode. Subclasses that carry data read their parameters from byte 3
 * onward, using the offsets declared here. Each packet keeps its response code, and success() is
 * true only for SUCCESS. An unrecognized response code becomes UNSPECIFIED_ERROR and an opcode
 * with no case yields null, so callers must check both success() and null.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * Base class for all data packets received from the device.
 */
public abstract class CPMCPWR_Packet extends CPMCPW_Packet {

	private static final Logger log = new Logger(CPMCPWR_Packet.class);

	// ///////////////////////////////////////////////////////////////////////
	// Response offsets
	protected static final byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;

	/**
	 * Response layout: byte 0 echoes the request opcode, byte 1 holds the response code, byte 2 an
	 * error byte, and parameters start at byte 3.
	 */
	protected static final byte WCPMCP_RESPONSE_CODE_OFFSET = 1;

	protected static final byte WCPMCP_RESPONSE_ERROR_OFFSET = 2;

	protected static final byte WCPMCP_RESPONSE_PARAMS_OFFSET = 3;

	// ///////////////////////////////////////////////////////////////////////

	protected enum CPMCPWR_RspCode {

		RESERVED(0x00),

		SUCCESS(0x01),

		OPCODE_NOT_SUPPORTED(0x02),

		UNSPECIFIED_ERROR(0x03),

		AUTHENTICATE_FAILED(0x04),

		CALIBRATION_ERROR(0x05),

		TRAINER_ERROR(0x40);

		private final byte code;

		private CPMCPWR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return (this == SUCCESS);
		}

		/**
		 * Linear search over all values. 0x40 maps to TRAINER_ERROR, while an unlisted code such
		 * as 0x07 is logged and treated as UNSPECIFIED_ERROR, so success() reports false instead
		 * of throwing.
		 */
		public static CPMCPWR_RspCode fromCode(byte code) {
			for (CPMCPWR_RspCode txCode : values()) {
				if (txCode.getCode() == code)
					return txCode;
			}

			log.e("Unrecognized code " + code);
			return UNSPECIFIED_ERROR;
		}
	}

	private final CPMCPWR_RspCode rspCode;

	protected CPMCPWR_Packet(Type type, CPMCPWR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	public CPMCPWR_RspCode getRspCode() {
		return rspCode;
	}

	public boolean success() {
		return rspCode.success();
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// CREATE LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Generate a response packet from the provided bytes received from the peripheral.
	 */
	public static CPMCPWR_Packet create(byte[] data) {
		// data must hold at least two bytes, and the constructors that decode parameters also need
		// every byte they index past offset 3. The literals 0 and 1 match the opcode and
		// response-code offsets.
		final CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(data[0]);
		final CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(data[1]);

		// Responses that carry no parameters are built from the response code alone.
		switch (opCode) {
		case ENABLE_ANT_RADIO: {
			return new CPMCPWR_EnableAntRadioPacket(rspCode);
		}

		case READ_CALIBRATION: {
			return new CPMCPWR_ReadCalibrationPacket(rspCode, data);
		}
		case READ_ACCELEROMETER: {
			return new CPMCPWR_ReadAcceleromoterPacket(rspCode, data);
		}
		case READ_TEMPERATURE: {
			return new CPMCPWR_ReadTemperaturePacket(rspCode, data);
		}
		case READ_DEVICE_INFO: {
			return new CPMCPWR_ReadDeviceInfoPacket(rspCode, data);
		}
		case READ_DEVICE_CAPABILITIES: {
			return new CPMCPWR_ReadDeviceCapabilitiesPacket(rspCode, data);
		}
		case SET_SLOPE: {
			return new CPMCPWR_SetSlopePacket(rspCode);
		}
		case SET_TEMP_SLOPE: {
			return new CPMCPWR_SetTempSlopePacket(rspCode);
		}
		case FACTORY_CALIBRATE: {
			return new CPMCPWR_FactoryCalibratePacket(rspCode, data);
		}
		case ASSIGN_DEVICE_INFO: {
			return new CPMCPWR_AssignDeviceInfoPacket(rspCode);
		}
		case TRAINER_SET_STANDARD_MODE: {
			return new CPMCPWR_SetStandardModePacket(rspCode);
		}
		case TRAINER_SET_RESISTANCE_MODE: {
			return new CPMCPWR_SetResistanceModePacket(rspCode);
		}
		case TRAINER_SET_WHEEL_CIRCUMFERENCE: {
			return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
		}
		case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF: {
			return new CPMCPWR_SetRollingResistancePacket(rspCode);
		}
		case TRAINER_SET_C: {
			return new CPMCPWR_SetWindResistancePacket(rspCode);
		}
		case TRAINER_SET_SIM_MODE: {
			return new CPMCPWR_SetSimModePacket(rspCode);
		}
		case TRAINER_SET_ERG_MODE: {
			return new CPMCPWR_SetErgModePacket(rspCode);
		}
		case TRAINER_SET_GRADE: {
			return new CPMCPWR_SetGradePacket(rspCode);
		}
		case TRAINER_SET_WIND_SPEED: {
			return new CPMCPWR_SetWindSpeedPacket(rspCode);
		}
		case TRAINER_READ_MODE: {
			return new CPMCPWR_ReadModePacket(rspCode, data);
		}
		case TRAINER_INIT_SPINDOWN: {
			return new CPMCPWR_InitSpindownPacket(rspCode);
		}
		case TRAINER_TEST_OP: {
			return new CPMCPWR_TestOpPacket(rspCode);
		}
		}

		// Reached for any opcode without a case; null is returned instead of throwing, so callers
		// must test for it.
		log.e("create unexpected inner op code", opCode);
		return null;
	}

}

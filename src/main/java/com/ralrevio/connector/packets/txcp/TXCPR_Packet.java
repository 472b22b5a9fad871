/*
 * Turns a response frame into a concrete response packet. It reads an op code byte and a response
 * code byte, then passes the decoder to the constructor matching the op code, which reads its own
 * payload. An unknown op code or response code is logged and returns null. The base class keeps
 * the response code, and subclasses call success() in their constructors to decide whether to read
 * the fields that come only with success.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class TXCPR_Packet extends TXCP_Packet {

	private static final Logger log9 = new Logger(TXCPR_Packet.class);

	public static TXCPR_Packet create(Decoder decoder) {
		// Checks that the decoder sits at position 1 before reading, so the caller must already
		// have consumed the leading byte.
		decoder.assertPosition(1);

		final byte opCodeValue = (byte) decoder.uint8();

		TXCP_OpCode opCode = TXCP_OpCode.fromCode(opCodeValue);
		if (opCode == null) {
			log9.e("create invalid op code", opCodeValue);
			return null;
		}

		// The response code is read only once the op code is known to be valid. Each subclass
		// constructor starts at the byte right after these two.
		final byte rspCodeValue = (byte) decoder.uint8();

		TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeValue);
		if (rspCode == null) {
			log9.e("create invalid rsp code", rspCodeValue);
			return null;
		}

		// Every case gets the same decoder, now positioned at the start of the payload; a frame
		// with an invalid response code never reaches here.
		switch (opCode) {
		case AbortOperation:
			return new TXCPR_AbortOperationPacket(rspCode, decoder);
		case ResetActivityCalibration:
			return new TXCPR_ResetActivityCalibrationPacket(rspCode, decoder);
		case ResetAppConfig:
			return new TXCPR_ResetAppConfigPacket(rspCode, decoder);
		case SetActivityCalibration:
			return new TXCPR_SetActivityCalibrationPacket(rspCode, decoder);
		case SetActivityType:
			return new TXCPR_SetActivityTypePacket(rspCode, decoder);
		case SetAppConfig:
			return new TXCPR_SetAppConfigPacket(rspCode, decoder);
		case GetActivity:
			return new TXCPR_GetActivityPacket(rspCode, decoder);
		case GetActivityCalibration:
			return new TXCPR_GetActivityCalibrationPacket(rspCode, decoder);
		case GetActivityType:
			return new TXCPR_GetActivityTypePacket(rspCode, decoder);
		case GetAppConfig:
			return new TXCPR_GetAppConfigPacket(rspCode, decoder);
		case GetCurrentSummary:
			return new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
		case GetDeviceTime:
			return new TXCPR_GetDeviceTimePacket(rspCode, decoder);
		case GetDump:
			return new TXCPR_GetDumpPacket(rspCode, decoder);
		case GetSummaries:
			return new TXCPR_GetSummariesPacket(rspCode, decoder);
		case EraseActivities:
			return new TXCPR_EraseActivitiesPacket(rspCode, decoder);
		case SetDeviceTime:
			return new TXCPR_SetDeviceTimePacket(rspCode, decoder);
		case StopActivity:
			return new TXCPR_StopActivityPacket(rspCode, decoder);
		case Vibrate:
			return new TXCPR_VibratePacket(rspCode, decoder);
		default:
			// This is reached only if a new op code constant is added without a matching case.
			throw new AssertionError("Unexpected op code " + opCode);
		}
	}

	/**
	 * Only Success counts as success; every other code, including BusyPerformingOperation, makes
	 * success() false.
	 */
	public enum TXCP_RspCode {
		Success(0x01), //
		OpCodeNotSupported(0x02), //
		InvalidParameter(0x03), //
		OperationFailed(0x04), //
		BusyPerformingOperation(0x05);

		/**
		 * Built once from every constant. fromCode returns null for any byte outside 0x01 to 0x05,
		 * such as 0x00, and create then logs it and returns null.
		 */
		private static final SparseArray<TXCP_RspCode> byCode;

		static {
			byCode = new SparseArray<TXCP_RspCode>();
			for (TXCP_RspCode rspCode : values()) {
				byCode.put(rspCode.getCode(), rspCode);
			}
		}

		private final byte code;

		private TXCP_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static TXCP_RspCode fromCode(byte code) {
			return byCode.get(code);
		}

		public boolean success() {
			return this == Success;
		}
	}

	private final TXCP_RspCode rspCode;

	/**
	 * The parameter named opCode is stored as the response code.
	 */
	protected TXCPR_Packet(Packet.Type type, TXCP_RspCode opCode) {
		super(type);
		this.rspCode = opCode;
	}

	public TXCP_RspCode getRspCode() {
		return rspCode;
	}
	
	/**
	 * Subclass constructors call this right after super(...) returns. That works because rspCode
	 * is assigned in this constructor, which has already run by then.
	 */
	public boolean success() {
		return rspCode.success();
	}
}

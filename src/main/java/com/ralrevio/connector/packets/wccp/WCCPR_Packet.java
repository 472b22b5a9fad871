/*
 * Decodes a command-response payload into a typed response packet. create reads the echoed op code
 * and a response code, reads a connection id only when the code is SUCCESS, then picks a response
 * subclass by op code. WCCPR_RspCode maps raw codes to constants through a table built once when
 * the enum loads.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class WCCPR_Packet extends WCCP_Packet {

	// Datas
	private final int connectionId;
	private final WCCPR_RspCode rspCode;

	public WCCPR_Packet(Packet.Type type, WCCPR_RspCode rspCode, int connectionId) {
		super(type);

		this.rspCode = rspCode;
		this.connectionId = connectionId;
	}

	public int getConnectionId() {
		return connectionId;
	}
	
	public WCCPR_RspCode getRspCode() {
		return rspCode;
	}
	
	/**
	 * Needs at least two bytes, or three on success; a shorter array throws
	 * ArrayIndexOutOfBoundsException. Example: {5, 1, 7} gives a WCCPR_ConnectionAppNamePacket
	 * with SUCCESS and connection id 7.
	 */
	public static WCCPR_Packet create(byte[] commandResponseBytes) {
		
		int rspOp			= Decode.uint8(commandResponseBytes[0]);		
		int rspCode 		= Decode.uint8(commandResponseBytes[1]);
		
		WCCP_OpCode wccpOpCode = WCCP_OpCode.fromCode(rspOp);
		WCCPR_RspCode wccpRspCode = WCCPR_RspCode.fromCode(rspCode);
		
		// Stays -1 for any non-success code, since byte 2 is then never read.
		int connectionId = -1;
		if (wccpRspCode.success()) {
			connectionId = Decode.uint8(commandResponseBytes[2]);
		}
		
		switch(wccpOpCode) {
			case CONNECTION_APP_NAME:
				return new WCCPR_ConnectionAppNamePacket(wccpRspCode, connectionId);
			case CONNECTION_APP_UUID:
				return new WCCPR_ConnectionAppUuidPacket(wccpRspCode, connectionId);
			case CONNECTION_CONFIRM:
				return new WCCPR_ConnectionConfirmPacket(wccpRspCode, connectionId);
			case CONNECTION_DEVICE_NAME:
				return new WCCPR_ConnectionDeviceNamePacket(wccpRspCode, connectionId);
			case CONNECTION_INIT:
				return new WCCPR_ConnectionInitPacket(wccpRspCode, connectionId);
			// Op codes without a response subclass, including NULL from an unrecognised byte,
			// yield null.
			default:
				return null;
		}
	}

	public enum WCCPR_RspCode {
		NOT_SUPPORTED(3),		// 3
		RESERVED(0),			// 0
		SUCCESS(1), 			// 1
		UNKNOWN_OPCODE(2),		// 2
		UNSPECIFIED_ERROR(4);	// 4

		private final byte code;
		private static final SparseArray<WCCPR_RspCode> codesByCode = new SparseArray<WCCPR_RspCode>();

		static { // static initializer
			for (WCCPR_RspCode value : WCCPR_RspCode.values())
				codesByCode.put(value.getCode(), value);
		}

		private WCCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return (this == SUCCESS);
		}

		public static WCCPR_RspCode fromCode(int code) {
			WCCPR_RspCode result = codesByCode.get(code);
			// Unrecognised codes, for example 9, fall back to UNSPECIFIED_ERROR, so callers never
			// receive null.
			return result != null ? result : UNSPECIFIED_ERROR;
		}
	}
}

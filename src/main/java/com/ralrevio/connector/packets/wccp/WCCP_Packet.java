/*
 * Parses WCCP characteristic data: create maps the characteristic's op code to WCCP_OpCode, then
 * hands the command-response bytes to WCCPR_Packet.create for responses or to
 * WCCP_ConnectionConfirmPacket for confirms. Other op codes are logged and give null, and
 * WCCPR_Packet.create can also return null, so callers must handle a null result.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class WCCP_Packet extends Packet {
	
	private final static Logger logger = new Logger(WCCP_Packet.class);
	
	public enum WCCP_OpCode {
		
		CONNECTION_APP_NAME(5),	// APP_NAME
		CONNECTION_APP_UUID(3),
		CONNECTION_CONFIRM(6),
		CONNECTION_DEVICE_NAME(4),
		CONNECTION_INIT(2),
		NULL(0),
		RESPONSE(1),
		SHUTDOWN(7),
		SW_RESET(8);

		private final byte code;
		private static final SparseArray<WCCP_OpCode> codesByCode = new SparseArray<WCCP_OpCode>();
		
		static { for (WCCP_OpCode t : WCCP_OpCode.values()) codesByCode.put(t.getCode(), t); } // static initializer

		private WCCP_OpCode(int code) {
			this.code = (byte)code;
		}

		public byte getCode() {
			return code;
		}
		
		public static WCCP_OpCode fromCode(int code) {
			WCCP_OpCode result = codesByCode.get(code);
			// An unrecognised code returns NULL, which create then reports as unsupported.
			return result != null ? result : NULL;
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param type			Packet Type
	 * @param rxTime		Reception time
	 */
	public WCCP_Packet(Packet.Type type, long rxTime) {
		super(type, rxTime);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param type		Packet Type
	 */
	protected WCCP_Packet(Packet.Type type) {
		// Takes no reception time, unlike the public constructor.
		super(type);
	}
	
	public static Packet create(BTLECharacteristic data) {
		
		byte opCodeByte = data.getOpCode();
		// The byte is sign-extended when passed as an int, so raw values above 0x7F become
		// negative keys and resolve to NULL.
		WCCP_OpCode wccpOp = WCCP_OpCode.fromCode(opCodeByte);

		byte[] commandResponseBytes = data.getCommandResponseBytes();
		
		switch(wccpOp) {
		case RESPONSE:
			return WCCPR_Packet.create(commandResponseBytes);
		case CONNECTION_CONFIRM:
			return new WCCP_ConnectionConfirmPacket(commandResponseBytes);
		default:
			logger.e("create unrecognized op code", wccpOp, opCodeByte);
			return null;	// Unsupported.  
		}
	}
}

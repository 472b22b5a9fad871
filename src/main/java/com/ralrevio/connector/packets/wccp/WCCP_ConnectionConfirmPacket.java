/*
 * Decodes a connection-confirm payload, in which byte 0 is the connection id and byte 1 a result
 * code mapped onto the Result enum.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class WCCP_ConnectionConfirmPacket extends Packet {

	/**
	 * Needs at least two bytes; the final fields declared below are assigned only here.
	 */
	public WCCP_ConnectionConfirmPacket(byte[] commandResponseBytes) {
		super(Type.WCCP_ConnectionConfirmPacket);

		connectionId 	= Decode.uint8(commandResponseBytes[0]);
		result 			= Result.fromCode(Decode.uint8(commandResponseBytes[1]));
	}
	
	private final int  connectionId;
	private final Result result;
	
	public enum Result {
		UNKNOWN(0), SUCCESS(1), USER_REJECT(2), APP_CONNECTED(3);

		private final byte code;
		/**
		 * Filled by the static block once all constants exist; keys are the byte codes widened to
		 * int.
		 */
		private static final SparseArray<Result> codesByCode = new SparseArray<Result>();
		
		static { for (Result t : Result.values()) codesByCode.put(t.getCode(), t); } // static initializer

		private Result(int code) {
			this.code = (byte)code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == SUCCESS;
		}

		public static Result fromCode(int code) {
			Result result = codesByCode.get(code);
			// Codes not in the table, for example 9, map to UNKNOWN rather than null.
			return result != null ? result : UNKNOWN;
		}
	}

	public int getConnectionId() {
		return connectionId;
	}
	
	public Result getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId + ", result=" + result + "]";
	}
}

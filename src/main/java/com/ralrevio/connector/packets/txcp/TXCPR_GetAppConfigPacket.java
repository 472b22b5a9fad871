/*
 * Requests one part of the app configuration and decodes the reply, which carries the part number
 * and, on success, the configuration bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {

	/**
	 * The request is the op code followed by the part cut to its low byte.
	 */
	public static byte[] encodeRequest(int part) {
		return new byte[] { 
				TXCP_OpCode.GetAppConfig.getCode(),
				(byte) part
		};
	}
	
	private final byte[] data;
	private final int part;

	public TXCPR_GetAppConfigPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetAppConfigPacket, code);

		// The part is read before the success check, so it is echoed even on failure; data stays
		// null when the request failed.
		part = decoder.uint8();
		if (success()) {
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}

	public int getPart() {
		return part;
	}

	public byte[] getData() {
		return data;
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}
}

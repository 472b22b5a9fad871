/*
 * Carries the result code and connection id of a connection confirm reply, and builds the two-byte
 * request that asks for that confirmation.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.packets.Packet;

/**
 * Reply to CONNECTION_CONFIRM. The user's decision arrives later as WCCP_ConnectionConfirmPacket.
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

	public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Packet.Type.WCCPR_ConnectionConfirmPacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionConfirmPacket [connectionId=" + getConnectionId() + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * [CONNECTION_CONFIRM, connection id (uint8)].
	 */
	public static byte[] encodeRequest(int connectionId) {
		// The cast keeps only the low eight bits, so an id of 300 is sent as 44.
		return new byte[] { WCCP_OpCode.CONNECTION_CONFIRM.getCode(), (byte) connectionId };
	}
}

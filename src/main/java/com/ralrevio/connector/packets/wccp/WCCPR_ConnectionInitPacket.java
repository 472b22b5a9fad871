package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.packets.Packet;

/**
 * Reply to CONNECTION_INIT; on success it carries the connection id every later request uses.
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

	public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Packet.Type.WCCPR_ConnectionInitPacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionInitPacket [connectionId=" + getConnectionId() + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * [CONNECTION_INIT, role code]. The init request has no connection id yet; the reply brings
	 * it.
	 */
	public static byte[] encodeRequest(ConfirmConnection.Role role) {
		return new byte[] { WCCP_OpCode.CONNECTION_INIT.getCode(), role.getCode() };
	}
}

package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.packets.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

	public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Packet.Type.WCCPR_ConnectionAppUuidPacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionAppUuidPacket [connectionId=" + getConnectionId() + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * [CONNECTION_APP_UUID, connection id (uint8), UUID (16 bytes)], 18 bytes. The UUID is sent
	 * as one 128-bit little-endian value like every other multi-byte field here, so the bytes are
	 * those of the canonical text in reverse order.
	 */
	public static byte[] encodeRequest(int connectionId, UUID appUuid) {
		ByteBuffer bb = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(WCCP_OpCode.CONNECTION_APP_UUID.getCode());
		bb.put((byte) connectionId);
		bb.putLong(appUuid.getLeastSignificantBits());
		bb.putLong(appUuid.getMostSignificantBits());
		return bb.array();
	}
}

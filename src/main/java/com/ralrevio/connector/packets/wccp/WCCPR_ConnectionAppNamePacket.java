package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.packets.Packet;

import java.nio.charset.Charset;

public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Packet.Type.WCCPR_ConnectionAppNamePacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionAppNamePacket [connectionId=" + getConnectionId() + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * [CONNECTION_APP_NAME, connection id (uint8), UTF-8 text]; the text fills the rest of
	 * the request, with no length byte or terminator.
	 */
	public static byte[] encodeRequest(int connectionId, String appName) {
		byte[] text = appName.getBytes(Charset.forName("UTF-8"));

		byte[] request = new byte[2 + text.length];
		request[0] = WCCP_OpCode.CONNECTION_APP_NAME.getCode();
		request[1] = (byte) connectionId;
		System.arraycopy(text, 0, request, 2, text.length);
		return request;
	}
}

package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.packets.Packet;

import java.nio.charset.Charset;

public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Packet.Type.WCCPR_ConnectionDeviceNamePacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionDeviceNamePacket [connectionId=" + getConnectionId() + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * [CONNECTION_DEVICE_NAME, connection id (uint8), UTF-8 text]; the text fills the rest of
	 * the request, with no length byte or terminator.
	 */
	public static byte[] encodeRequest(int connectionId, String deviceName) {
		byte[] text = deviceName.getBytes(Charset.forName("UTF-8"));

		byte[] request = new byte[2 + text.length];
		request[0] = WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode();
		request[1] = (byte) connectionId;
		System.arraycopy(text, 0, request, 2, text.length);
		return request;
	}
}

package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event for the start or end of an activity. Nothing reads its body, so the decoder is not read.
 */
public class TXCPE_ActivityStartEndPacket extends TXCPE_Packet {

	public TXCPE_ActivityStartEndPacket(Decoder decoder) {
		super(Packet.Type.TXCPE_ActivityStartEndPacket);
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityStartEndPacket []";
	}
}

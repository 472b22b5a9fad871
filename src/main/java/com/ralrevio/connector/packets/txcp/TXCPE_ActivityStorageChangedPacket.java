package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event for a change of the stored activities. Nothing reads its body, so the decoder is not read.
 */
public class TXCPE_ActivityStorageChangedPacket extends TXCPE_Packet {

	public TXCPE_ActivityStorageChangedPacket(Decoder decoder) {
		super(Packet.Type.TXCPE_ActivityStorageChangedPacket);
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityStorageChangedPacket []";
	}
}

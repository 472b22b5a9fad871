package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Event for a dump part. Nothing reads its body, so the decoder is not read.
 */
public class TXCPE_DumpPartPacket extends TXCPE_Packet {

	public TXCPE_DumpPartPacket(Decoder decoder) {
		super(Packet.Type.TXCPE_DumpPartPacket);
	}

	@Override
	public String toString() {
		return "TXCPE_DumpPartPacket []";
	}
}

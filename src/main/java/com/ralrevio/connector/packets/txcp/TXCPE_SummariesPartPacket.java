package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * One part of a summary transfer: a uint8 sequence number that wraps after 255, then the part's bytes.
 * A part with nothing after the sequence number ends the transfer.
 */
public class TXCPE_SummariesPartPacket extends TXCPE_Packet {

	private final int sequenceNumber;

	private final byte[] data;

	public TXCPE_SummariesPartPacket(Decoder decoder) {
		super(Packet.Type.TXCPE_SummariesPartPacket);

		sequenceNumber = decoder.uint8();
		data = decoder.remaining() > 0 ? decoder.copyRemaining() : null;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @return the part's bytes, or null for the part that ends the transfer
	 */
	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber + ", length=" + (data != null ? data.length : 0) + "]";
	}
}

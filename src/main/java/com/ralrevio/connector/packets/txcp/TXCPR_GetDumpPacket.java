/*
 * Asks the device to start a dump and decodes the reply, which on success gives the dump size in
 * bytes.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {

	public static byte encodeRequest() {
		return TXCP_OpCode.GetDump.getCode();
	}

	private final long dumpSizeBytes;

	public TXCPR_GetDumpPacket(TXCP_RspCode code, Decoder decoder) {
		super(Packet.Type.TXCPR_GetDumpPacket, code);

		if (success()) {
			dumpSizeBytes = decoder.uint32();
		} else {
			// -1 marks a failed request; on success a uint32 size is read into this long.
			dumpSizeBytes = -1;
		}
	}

	public long getDumpSizeBytes() {
		return dumpSizeBytes;
	}

	@Override
	public String toString() {
		return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
	}

}

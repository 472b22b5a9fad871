/*
 * Turns an event frame into a concrete event packet by its event code byte. The matching subclass
 * constructor reads the rest of the payload from the same decoder. An unrecognised code is logged
 * and returns null; the None code also returns null, but is not logged.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class TXCPE_Packet extends TXCP_Packet {

	private static final Logger log = new Logger(TXCPE_Packet.class);

	protected TXCPE_Packet(Packet.Type type) {
		super(type);
	}

	public static TXCPE_Packet create(Decoder decoder) {
		// Checks that the decoder sits at position 1 before reading, so the caller must already
		// have consumed the leading byte.
		decoder.assertPosition(1);

		// The code is narrowed to a byte to match the byte keys from getCode. All defined codes
		// are below 0x80, so their sign is kept. An input of 0xC8 becomes -56, finds no entry, and
		// ends in the null branch below.
		final byte eventCodeValue = (byte) decoder.uint8();

		TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeValue);
		if (eventCode == null) {
			log.e("create invalid event code", eventCodeValue);
			return null;
		}

		switch (eventCode) {
		case ActivityPart:
			return new TXCPE_ActivityPartPacket(decoder);
		case ActivityStartEnd:
			return new TXCPE_ActivityStartEndPacket(decoder);
		case ActivityStorageChanged:
			return new TXCPE_ActivityStorageChangedPacket(decoder);
		case SummariesPart:
			return new TXCPE_SummariesPartPacket(decoder);
		case DumpPart:
			return new TXCPE_DumpPartPacket(decoder);
		case None:
			return null;
		default:
			// None of the current constants can reach this branch; it fires only if a constant is
			// added without a case.
			throw new AssertionError("Unexpected event code " + eventCode);
		}
	}

	public enum TXCP_EventCode {
		None(0x00), //
		ActivityStorageChanged(0x01), //
		ActivityStartEnd(0x02), //
		SummariesPart(0x64), //
		ActivityPart(0x65), //
		DumpPart(0x66);

		/**
		 * Filled once in the static block below from every constant, so fromCode is a single map
		 * lookup.
		 */
		private static final SparseArray<TXCP_EventCode> byCode;

		static {
			byCode = new SparseArray<TXCP_EventCode>();
			for (TXCP_EventCode eventCode : values()) {
				byCode.put(eventCode.getCode(), eventCode);
			}
		}

		private final byte code;

		private TXCP_EventCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static TXCP_EventCode fromCode(byte code) {
			return byCode.get(code);
		}
	}
}

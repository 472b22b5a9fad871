package com.ralrevio.common.codecs;

/**
 * Counterpart of Decode: values become little-endian byte arrays.
 */
public class Encode {

	/**
	 * Low byte first, bits above 16 dropped: 10 gives 0A 00, 0x1234 gives 34 12.
	 */
	public static byte[] uint16_LE(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

}

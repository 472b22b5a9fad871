/*
 * Static helpers that turn little-endian byte fields into numbers: unsigned and signed integers of
 * one to four bytes and a 32-bit float. They also compute a 16-bit checksum and split a message
 * into its first byte and the rest. Decoder feeds these helpers bytes taken at its cursor.
 */
package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {

	public static byte[] cmdRsp(byte[] data) {
		// Drops byte 0, the value opCode returns, and keeps the rest; an empty array makes
		// copyOfRange throw.
		return Arrays.copyOfRange(data, 1, data.length);
	}

	/**
	 * Each byte swaps the two halves of the running value, is XORed in, then is mixed by shifts
	 * masked back to 16 bits; an empty array returns 0xFFFF.
	 */
	public static int crc16(byte[] data) {
		int tmp, crc = 0xFFFF;

		for (int i = 0; i < data.length; i++) {
			tmp = Decode.uint8(data[i]);
			crc = ((crc << 8) | (crc >>> 8)) & 0xFFFF;
			crc ^= tmp;
			crc ^= (crc & 0xFF) >> 4;
			crc ^= (crc << 12) & 0xFFFF;
			crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
		}
		crc &= 0xFFFF;

		return crc;
	}

	public static float float4(byte b0, byte b1, byte b2, byte b3) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[]{b0, b1, b2, b3});
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.asFloatBuffer().get();
	}

	public static byte opCode(byte[] data) {
		return data[0];
	}

	public static int sint16(byte b0, byte b1) {
		// BigInteger reads big-endian two's complement, so the bytes are reversed to make b0 least
		// significant and take the sign from the last byte: b0=0xFE, b1=0xFF gives -2.
		return new BigInteger(new byte[]{b1, b0}).intValue();
	}

	public static int sint24(byte b0, byte b1, byte b2) {
		return new BigInteger(new byte[]{b2, b1, b0}).intValue();
	}

	public static long sint32(byte b0, byte b1, byte b2, byte b3) {
		return new BigInteger(new byte[]{b3, b2, b1, b0}).longValue();
	}

	@SuppressWarnings("unused")
	public static int sint8(byte b0) {
		return new BigInteger(new byte[]{b0}).intValue();
	}

	public static int uint16(byte b0, byte b1) {
		// b0=0x34, b1=0x12 gives 0x1234, which is 4660.
		return Decode.uint8(b0) | (Decode.uint8(b1) << 8);
	}

	public static int uint24(byte b0, byte b1, byte b2) {
		return Decode.uint8(b0) | (Decode.uint8(b1) << 8) | (Decode.uint8(b2) << 16);
	}

	public static long uint32(byte b0, byte b1, byte b2, byte b3) {
		// The shifted bytes are widened to long first, so a top byte of 0x80 or more stays
		// positive instead of going negative as an int.
		return Decode.uint8(b0) | ((long) Decode.uint8(b1) << 8) | ((long) Decode.uint8(b2) << 16) | ((long) Decode.uint8(b3) << 24);
	}

	@SuppressWarnings("WeakerAccess")
	public static int uint8(byte b0) {
		// Masking undoes sign extension, so byte 0xFF yields 255 instead of -1.
		return b0 & 0xFF;
	}

}

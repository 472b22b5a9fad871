/*
 * Static helpers that format bytes as hex and assemble unsigned little-endian integers from one to
 * four bytes.
 */
package com.ralrevio.connector.util;

public class Convert {

	public static String byteToHexString(byte b) {
		return String.format("%02X", b);
	}

	public static String bytesToHexString(byte[] buf) {
		if (buf!=null) {
			StringBuilder sb = new StringBuilder();
			for (byte b : buf) {
				// Every byte is followed by a comma, the last included: {0x0A, 0xFF} gives
				// "0A,FF,".
				sb.append(byteToHexString(b) + ",");
			}
			return sb.toString();
		} else
			return "null";
	}

	public static int decode1Byte(byte k) {
		return (k&0xff);
	}
	
	public static int decode2Bytes(byte ka, byte kb) {
		// Masking with 0xff stops sign extension; bytes 0x34, 0x12 give 0x1234, that is 4660.
		return ((ka&0xff)<<0) | ((kb&0xff)<<8);
	}
	
	public static long decode3Bytes(byte ka, byte kb, byte kc) {
		return ((long)(ka&0xff)<<0) | ((long)(kb&0xff)<<8) | ((long)(kc&0xff)<<16);
	}
	
	/**
	 * Returns long so results from 0x80000000 upward stay positive.
	 */
	public static long decode4Bytes(byte ka, byte kb, byte kc, byte kd) {
		return ((long)(ka&0xff)<<0) | ((long)(kb&0xff)<<8) | ((long)(kc&0xff)<<16) | ((long)(kd&0xff)<<24);
	}

	
}

package com.ralrevio.connector.data;

import com.ralrevio.common.codecs.Decode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks sent with a data transfer.
 */
public class BTLEDataStream {

    /**
     * The 16-bit CRC of Decode.crc16, in 0..0xFFFF.
     */
    public static int computeCRC16(byte[] data) {
        return Decode.crc16(data);
    }

    /**
     * The 16-byte MD5 digest of the data.
     */
    public static byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Sequential reader over a byte array: each typed read takes its field at the cursor, advances the
 * cursor by the field size and hands the bytes to Decode. The cursor is the only mutable state;
 * position, remaining, assertPosition and reset inspect or rewind it. first, copyCmdRsp,
 * copyRange, data and utf8 ignore the cursor. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ralrevio.common.codecs;

import java.util.Arrays;

public class Decoder {
    /**
     * The constructor keeps the caller's array itself, and data() returns that same array.
     */
    private final byte[] bytes;
    private int cursor = 0;

    public Decoder(byte[] bytes) {
        this.bytes = bytes;
    }

    @SuppressWarnings("WeakerAccess")
    public void assertPosition(int requestedCursor) {
        if (requestedCursor != cursor) {
            throw new AssertionError("Unexpected Decoder position. Expected=" + requestedCursor + ", actual=" + cursor);
        }
    }

    public byte[] copyCmdRsp() {
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    public byte[] copyRange(int offset, int length) {
        // The second argument is a length, not an end index: copyRange(2, 3) returns bytes 2, 3
        // and 4.
        return Arrays.copyOfRange(bytes, offset, length + offset);
    }

    public byte[] copyRemaining() {
        // Returns an empty array when the cursor sits at the end.
        return Arrays.copyOfRange(bytes, cursor, bytes.length);
    }

    @SuppressWarnings("unused")
    public byte[] data() {
        return bytes;
    }

    public byte first() {
        return bytes[0];
    }

    public float float4() {
        // Java evaluates arguments left to right, so the increments pass the bytes in array order
        // as b0..b3 and move the cursor by four.
        return Decode.float4(bytes[cursor++], bytes[cursor++], bytes[cursor++], bytes[cursor++]);
    }

    public int position() {
        return cursor;
    }

    public int remaining() {
        return bytes.length - cursor;
    }

    public void reset() {
        cursor = 0;
    }

    public int sint16() {
        return Decode.sint16(bytes[cursor++], bytes[cursor++]);
    }

    @SuppressWarnings("unused")
    public int sint24() {
        return Decode.sint24(bytes[cursor++], bytes[cursor++], bytes[cursor++]);
    }

    @SuppressWarnings("unused")
    public long sint32() {
        return Decode.sint32(bytes[cursor++], bytes[cursor++], bytes[cursor++], bytes[cursor++]);
    }

    @SuppressWarnings("unused")
    public int sint8() {
        return Decode.sint8(bytes[cursor++]);
    }

    public int uint16() {
        return Decode.uint16(bytes[cursor++], bytes[cursor++]);
    }

    public int uint24() {
        return Decode.uint24(bytes[cursor++], bytes[cursor++], bytes[cursor++]);
    }

    @SuppressWarnings("unused")
    public long uint32() {
        return Decode.uint32(bytes[cursor++], bytes[cursor++], bytes[cursor++], bytes[cursor++]);
    }

    public int uint8() {
        return Decode.uint8(bytes[cursor++]);
    }

    @SuppressWarnings("unused")
    public String utf8() {
        // Decodes the whole array with the platform default charset, regardless of the cursor.
        return new String(bytes);
    }

}

package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;

/**
 * This class encapsulates a firmware binary block.  Blocks are pre-programmed
 * to 1024 bytes max.  They start on arbitrary boundaries and contain 1024 bytes
 * past that boundary.
 */
class FirmwareBlock {

    /**
     * Bytes are kept in load order; position is the next byte to send.
     */
    private final ArrayList<Byte> bytes = new ArrayList<Byte>(1024);
    private int position = 0;
    private final long baseAddress;
    private boolean endSent;
    private boolean startSent;

    FirmwareBlock(long ulbase) {
        this.baseAddress = ulbase;
    }

    /**
     * Return whether there are pending bytes
     */
    boolean hasPending() {
        return remaining() > 0;
    }

    /**
     * Return number of bytes yet to be read
     */
    private int remaining() {
        // An empty block always reports 0.
        int retVal = 0;
        if (bytes.size() > 0) {
            retVal = bytes.size() - position;
        }
        return retVal;
    }

    /**
     * Get the number of free bytes left in this block
     */
    private int freeSpace() {
        return 1024 - size();
    }

    /**
     * return whether there is free space in this block
     */
    boolean hasFreeSpace() {
        return freeSpace() > 0;
    }

    int size() {
        int retVal = bytes.size();
        return retVal;
    }

    /**
     * Returns false and drops the byte when the block is full. Position moves with each add, so a
     * freshly loaded block has nothing pending until reset().
     */
    boolean addByte(byte b) {
        boolean retVal = hasFreeSpace();
        if (retVal) {
            bytes.add(b);
            position++;
        }
        return retVal;
    }

    /**
     * Copies min(remaining, maxlen) bytes starting at offset and advances position by the same
     * amount.
     */
    int readInto(int maxlen, byte[] arr, int offset) {
        int retVal = remaining();
        if (retVal > maxlen)
            retVal = maxlen;
        if (retVal > 0) {
            for (int i = 0; i < retVal; i++) {
                arr[offset + i] = bytes.get(position++);
            }
        }
        return retVal;
    }

    /**
     * The low 32 bits of the base address, little-endian: 0x00012345 gives 45 23 01 00.
     */
    int encodeStartBlock(byte[] arr) {
        arr[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
        arr[1] = (byte) baseAddress;
        arr[2] = (byte) (baseAddress >> 8);
        arr[3] = (byte) (baseAddress >> 16);
        arr[4] = (byte) (baseAddress >> 24);
        startSent = true;
        return 1 + 4;
    }

    /**
     * The block's byte count as 16 bits, little-endian: 1024 gives 00 04.
     */
    int encodeEndBlock(byte[] arr) {
        int length = size();
        arr[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
        arr[1] = (byte) length;
        arr[2] = (byte) (length >> 8);
        endSent = true;
        return 1 + 2;
    }

    /**
     * Keeps the bytes and rewinds, so the block can be sent again.
     */
    void reset() {
        position = 0;
        startSent = false;
        endSent = false;
    }

    boolean isEnded() {
        return endSent;
    }

    boolean isStarted() {
        return startSent;
    }

    long getBaseAddress() {
        return baseAddress;
    }

}

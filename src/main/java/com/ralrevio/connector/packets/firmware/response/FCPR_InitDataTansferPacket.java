package com.ralrevio.connector.packets.firmware.response;

/**
 * Answer to INIT_DATA_TRANSFER. On success byte 2, when present, is the bootloader command
 * version and byte 3, when present, is 1 if the bootloader takes encrypted firmware, 0 if not. A
 * missing byte leaves that value unknown.
 */
public class FCPR_InitDataTansferPacket extends FCPR_Packet {

    private final boolean bootloaderCommandVersionKnown;
    private final byte bootloaderCommandVersion;
    private final boolean supportsEncryptionKnown;
    private final boolean supportsEncryption;

    public FCPR_InitDataTansferPacket(byte[] data) {
        super(Type.FCPR_InitDataTansferPacket, data);

        int offset = FCPR_RESPONSE_PARAMS_OFFSET;
        bootloaderCommandVersionKnown = successfull() && data.length > offset;
        bootloaderCommandVersion = bootloaderCommandVersionKnown ? data[offset] : 0;
        supportsEncryptionKnown = successfull() && data.length > offset + 1;
        supportsEncryption = supportsEncryptionKnown && data[offset + 1] != 0;
    }

    public boolean isBootloaderCommandVersionKnown() {
        return bootloaderCommandVersionKnown;
    }

    public byte getBootloaderCommandVersion() {
        return bootloaderCommandVersion;
    }

    public boolean isSupportsEncryptionKnown() {
        return supportsEncryptionKnown;
    }

    public boolean isSupportsEncryption() {
        return supportsEncryption;
    }

    @Override
    public String toString() {
        return "FCPR_InitDataTansferPacket [bootloaderCommandVersion=" + (bootloaderCommandVersionKnown ? bootloaderCommandVersion : "unknown")
                + ", supportsEncryption=" + (supportsEncryptionKnown ? supportsEncryption : "unknown")
                + ", successfull()=" + successfull() + "]";
    }

    /**
     * [INIT_DATA_TRANSFER, base address uint32 LE, encrypted flag], 6 bytes, the base address
     * written as the DATA_BLOCK_START request writes it. deviceInfo is accepted but not written.
     */
    public static byte[] encodeRequest(long baseAddress, byte encrypted, FCPR_ReadDeviceInfoPacket deviceInfo) {
        return new byte[] {
                FCP_OpCode.INIT_DATA_TRANSFER.getCode(),
                (byte) baseAddress,
                (byte) (baseAddress >> 8),
                (byte) (baseAddress >> 16),
                (byte) (baseAddress >> 24),
                encrypted };
    }
}

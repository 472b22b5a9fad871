package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.util.Convert;

/**
 * Answer to READ_DEVICE_INFO. On success nine bytes follow from offset 2 (multi-byte ids go
 * low byte first like every other field):
 * <ul>
 * <li>2-3: product id, index 0 then 1</li>
 * <li>4: vendor id</li>
 * <li>5: hardware version</li>
 * <li>6-7: model number, index 0 then 1</li>
 * <li>8-9: device capabilities, index 0 then 1</li>
 * <li>10: platform generation (3 selects the Gen3 upgrader)</li>
 * </ul>
 * On failure, or when fewer than eight bytes follow, every field reads 0. A missing platform byte
 * reads 0.
 */
public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

    private final byte[] productId = new byte[2];
    private final byte vendorId;
    private final byte hardwareVersion;
    private final byte[] modelNumber = new byte[2];
    private final byte[] deviceCapabilities = new byte[2];
    private final byte platform;

    public FCPR_ReadDeviceInfoPacket(byte[] data) {
        super(Type.FCPR_ReadDeviceInfoPacket, data);

        if (successfull() && data.length >= FCPR_RESPONSE_PARAMS_OFFSET + 8) {
            int i = FCPR_RESPONSE_PARAMS_OFFSET;
            productId[0] = data[i++];
            productId[1] = data[i++];
            vendorId = data[i++];
            hardwareVersion = data[i++];
            modelNumber[0] = data[i++];
            modelNumber[1] = data[i++];
            deviceCapabilities[0] = data[i++];
            deviceCapabilities[1] = data[i++];
            platform = (i < data.length) ? data[i] : 0;
        } else {
            vendorId = 0;
            hardwareVersion = 0;
            platform = 0;
        }
    }

    /**
     * @param index 0 for the low byte, 1 for the high byte
     */
    public byte getProductId(int index) {
        return productId[index];
    }

    public byte getVendorId() {
        return vendorId;
    }

    public byte getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * @param index 0 for the low byte, 1 for the high byte
     */
    public byte getModelNumber(int index) {
        return modelNumber[index];
    }

    /**
     * @param index 0 for the low byte, 1 for the high byte
     */
    public byte getDeviceCapabilities(int index) {
        return deviceCapabilities[index];
    }

    public byte getWahooBluePlatform() {
        return platform;
    }

    @Override
    public String toString() {
        return "FCPR_ReadDeviceInfoPacket [productId=" + Convert.bytesToHexString(productId) + " vendorId=" + Convert.byteToHexString(vendorId)
                + " hardwareVersion=" + Convert.byteToHexString(hardwareVersion) + " modelNumber=" + Convert.bytesToHexString(modelNumber)
                + " deviceCapabilities=" + Convert.bytesToHexString(deviceCapabilities) + " platform=" + platform
                + ", successfull()=" + successfull() + "]";
    }

    /**
     * The request is the single READ_DEVICE_INFO op code byte.
     */
    public static byte encodeRequest() {
        return FCP_OpCode.READ_DEVICE_INFO.getCode();
    }
}

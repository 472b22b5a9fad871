/*
 * Tracks a power sensor's calibration reply as a calibration id plus seven reserved slots, and
 * decodes two parts of it: reserved1 becomes an auto-zero status, and reserved7 with reserved6
 * becomes a 16-bit value. The static constants name calibration message types and ids. Apart from
 * the reserve value used to fill new instances, these methods do not read them.
 */
package com.ralrevio.connector.data;

/**
 * a structure used for tracking a Bike Power sensor calibration status
 */
@Deprecated
public class BikePowerCalibrationData {

    public enum BPCalAutoZeroStatus {
        BP_CAL_AUTO_ZERO_NOT_SUPPORTED,
        BP_CAL_AUTO_ZERO_OFF,
        BP_CAL_AUTO_ZERO_ON
    }

    public short calibrationId;
    public short reserved1;
    public short reserved2;
    public short reserved3;
    public short reserved4;
    public short reserved5;
    public short reserved6;
    public short reserved7;

    public final static short BPS_CALIBRATION_SLOPE = 200;
    public final static int BPS_CALIBRATION_SERIAL = 67890;
    public final static byte BPS_CALIBRATION_TYPE_MANUAL = (byte)0xAA;
    public final static byte BPS_CALIBRATION_TYPE_AUTO_ZERO = (byte)0xAB;
    public final static byte BPS_CALIBRATION_TYPE_CTF = 0x10;
    public final static byte BPS_CALIBRATION_RESERVE_BYTE = (byte)0xFF;
    public final static byte BPS_CALIBRATION_CTF_SLOPE_ID = 0x02;
    public final static byte BPS_CALIBRATION_CTF_SERIAL_ID = 0x03;

    // Default Constructor
    public BikePowerCalibrationData() {
        calibrationId = 0;
        // (byte)0xFF widens to the short -1, so a fresh instance reports
        // BP_CAL_AUTO_ZERO_NOT_SUPPORTED and calibration data 0xFFFF (65535).
        reserved1 = BPS_CALIBRATION_RESERVE_BYTE; // Start off everything in the unknown state
        reserved2 = BPS_CALIBRATION_RESERVE_BYTE;
        reserved3 = BPS_CALIBRATION_RESERVE_BYTE;
        reserved4 = BPS_CALIBRATION_RESERVE_BYTE;
        reserved5 = BPS_CALIBRATION_RESERVE_BYTE;
        reserved6 = BPS_CALIBRATION_RESERVE_BYTE;
        reserved7 = BPS_CALIBRATION_RESERVE_BYTE;
    }

    // Copy Constructor 
    public BikePowerCalibrationData(BikePowerCalibrationData calibrationData) {
        // Copies field by field; a null argument throws NullPointerException.
        this.calibrationId = calibrationData.calibrationId;
        this.reserved1 = calibrationData.reserved1;
        this.reserved2 = calibrationData.reserved2;
        this.reserved3 = calibrationData.reserved3;
        this.reserved4 = calibrationData.reserved4;
        this.reserved5 = calibrationData.reserved5;
        this.reserved6 = calibrationData.reserved6;
        this.reserved7 = calibrationData.reserved7;
    }

    // return a enum to represent the auto-zero status
    public BPCalAutoZeroStatus getAutoZeroStatus() {
        BPCalAutoZeroStatus retVal;
        // Only 0 and 1 are recognised; every other value, including the default -1, maps to
        // NOT_SUPPORTED.
        switch (reserved1) {
        case 0x00:
            retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_OFF;
            break;
        case 0x01:
            retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_ON;
            break;
        default:
            retVal = BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_NOT_SUPPORTED;
            break;
        }
        return retVal;
    }
    
    // return the calibration data as a int
    public int getCalibrationData() {
        int retVal;
        // reserved7 is the high byte and reserved6 the low byte. The masks remove sign extension,
        // so 0x01 and 0x2C give 0x012C, or 300, and the result always falls between 0 and 65535.
        retVal = ((reserved7 << 8) & 0xFF00) | (reserved6 & 0xFF);
        return retVal;
    }
}

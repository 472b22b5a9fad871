/*
 * Reads a firmware revision string from a BLE characteristic, trims it and strips its leading
 * zeros, then derives from it a plain revision number and the firmware side named by an ".a" or
 * ".b" suffix. Both getters work on the stored string and do not change it.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

/**
 * Encapsulates the firmware revision string.
 */
public class FirmwareRevisionPacket extends Packet {

    private final String firmwareRevision;

    public FirmwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.FirmwareRevisionPacket);

        String firmwareRevision = characteristic.getValueString().trim();

        // All leading zeros go, not only padding: "002.1.a" becomes "2.1.a", but "0.5.a" becomes
        // ".5.a" and "000" becomes an empty string.
        firmwareRevision = firmwareRevision.replaceFirst("^0*", ""); // remove preceding zeros

        this.firmwareRevision = firmwareRevision;
    }

    public String getFirmwareRevisionRawString() {
        return firmwareRevision;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [firmwareRevision=" + firmwareRevision + "]";
    }

    public String getFirmwareRevisionNumber() {
        String revisionNumber = firmwareRevision;
        // The replacements run in order on the stored value: ".5.a" loses ".a" to give ".5", then
        // the leading dot is restored as "0." to give "0.5", undoing the zero stripping done in
        // the constructor.
        revisionNumber = revisionNumber.replaceAll("\\.a$", ""); // remove .a suffix
        revisionNumber = revisionNumber.replaceAll("\\.b$", ""); // remove .b suffix
        revisionNumber = revisionNumber.replaceAll("^\\.", "0."); // ".y.za" -> "0.y.za"
        return revisionNumber;
    }

    /**
     * @return the A_SIDE or B_SIDE indicated by the <code>.a</code> or <code>.b</code> suffix of the firmware revision string
     */
    public FirmwareLocation getCurrentFirmwareLocation() {
        // The comparison is done in lower case, so ".A" counts as the A side; Locale.US keeps the
        // case mapping the same in every default locale.
        if (firmwareRevision.toLowerCase(Locale.US).endsWith(".a")) {
            return FirmwareLocation.A_SIDE;
        } else if (firmwareRevision.toLowerCase(Locale.US).endsWith(".b")) {
            return FirmwareLocation.B_SIDE;
        }
        return FirmwareLocation.UNKNOWN;
    }

}

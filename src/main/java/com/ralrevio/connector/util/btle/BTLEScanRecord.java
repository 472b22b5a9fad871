/*
 * Parses a raw Bluetooth LE advertising payload, a run of length-prefixed structures, and collects
 * the known services it advertises. getServicesFromScanRecord walks the structures, takes a 16-bit
 * service code from each UUID list and maps it through BTLEService.Type.
 * getSensorTypeFromScanRecord builds on that set and picks one sensor type by a fixed priority.
 */
package com.ralrevio.connector.util.btle;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.conn.devices.btle.BTLEService.Type;
import com.ralrevio.connector.util.Convert;

import java.util.Collection;
import java.util.HashSet;

public class BTLEScanRecord {
    
    private static final Logger log = new Logger(BTLEScanRecord.class);

    ///-------------------------------------------------------------------------------------------------
    public enum AdvertisingDataType {
        FLAGS(0x01),
        INCOMPLETE_UUIDS_16(0x02),
        COMPLETE_UUIDS_16(0x03),
        INCOMPLETE_UUIDS_32(0x04),
        COMPLETE_UUIDS_32(0x05),
        INCOMPLETE_UUIDS_128(0x06),
        COMPLETE_UUIDS_128(0x07),
        SHORT_LOCAL_NAME(0x08),
        COMPLETE_LOCAL_NAME(0x09),

        ;
        /**
         * Filled by the static block once all constants exist; fromCode returns null for any
         * unlisted code, and the parser then skips that structure.
         */
        private static final SparseArray<AdvertisingDataType> byCode = new SparseArray<AdvertisingDataType>();
        private final byte code;
        static {
            for (AdvertisingDataType result : AdvertisingDataType.values()) {
                byCode.put(result.getCode(), result);
            }
        }

        private AdvertisingDataType(int code) {
            this.code = (byte) code;
        }

        public int getCode() { return code; }

        public static AdvertisingDataType fromCode(int code) {
            return byCode.get(code);
        }
    };

    /**
     * Each structure is a length byte, counting the type byte and the data, followed by the type
     * byte and the data; the next structure starts at i + len + 1.
     */
    public static Collection<Type> getServicesFromScanRecord(byte[] scanRecord) {

        Collection<Type> services = new HashSet<Type>();

        int i = 0;
        while (i < scanRecord.length) {

            int len = scanRecord[i];

            // Parsing stops at a zero length, at a length byte above 127 (read as negative), or at
            // a structure that would run past the array. A truncated record still returns the
            // services found before that point.
            if (len <= 0 || i + len >= scanRecord.length) {
                break;
            }

            int adDataType = scanRecord[i+1] & 0xFF;
            AdvertisingDataType type = AdvertisingDataType.fromCode(adDataType);

            // Get a 16-bit or 128-bit service uuid from the scan record
            int serviceCode = -1;
            if (type != null) {

                switch (type) {
                    case INCOMPLETE_UUIDS_16:
                    case COMPLETE_UUIDS_16:
                        // 16-bit service uuid
                        if (len >= 3) {
                            serviceCode = Convert.decode2Bytes(scanRecord[i+2], scanRecord[i+3]);
                        }
                        break;
                    case INCOMPLETE_UUIDS_128:
                    case COMPLETE_UUIDS_128:
                        // 128-bit service uuid
                        if (len >= 17) {
                            serviceCode = Convert.decode2Bytes(scanRecord[i+14], scanRecord[i+15]);
                        }
                        break;
                    case FLAGS:
                    case COMPLETE_LOCAL_NAME:
                    case INCOMPLETE_UUIDS_32:
                    case COMPLETE_UUIDS_32:
                        break;
                    case SHORT_LOCAL_NAME:
                        break;
                }
            }

            if (serviceCode != -1) {

                // Unknown codes are logged and skipped rather than ending the parse.
                Type btleServiceType = Type.fromCode(serviceCode);

                if (btleServiceType != null) {
                    services.add(btleServiceType);
                } else {
                    log.e("getServicesFromScanRecord unrecognized service uuid", serviceCode);
                }
            }

            i += (len + 1);
        }

        return services;
    }

    public static SensorType getSensorTypeFromScanRecord(byte[] scanRecord) {
        
        Collection<Type> services = getServicesFromScanRecord(scanRecord);

        // The checks run in this order, so a record with both heart rate and power reports
        // HEARTRATE; with none of these services the result is NONE.
        if (services.contains(BTLEService.Type.HEARTRATE)) {
            return SensorType.HEARTRATE;
        }

        if (services.contains(BTLEService.Type.CYC_SPEED_CADENCE)) {
            return SensorType.BIKE_SPEED_CADENCE;
        }

        if (services.contains(BTLEService.Type.CYC_POWER_METER)) {
            return SensorType.BIKE_POWER;
        }

        if (services.contains(BTLEService.Type.DISPLAY)) {
            return SensorType.DISPLAY;
        }

        if (services.contains(BTLEService.Type.RUN_SPEED_CADENCE)) {
            return SensorType.FOOTPOD;
        }

        StringBuilder sb = new StringBuilder();
        for (Type service : services) {
            sb.append(service).append(" ");
        }

        return SensorType.NONE;
    }
}

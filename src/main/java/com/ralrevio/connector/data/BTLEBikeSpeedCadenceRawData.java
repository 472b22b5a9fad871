/*
 * Bluetooth LE variant of the speed and cadence raw record; it only passes the receive time up.
 */
package com.ralrevio.connector.data;

public class BTLEBikeSpeedCadenceRawData extends BikeSpeedCadenceRawData {

    public BTLEBikeSpeedCadenceRawData(long dataTime) {
        super(dataTime);
    }

}

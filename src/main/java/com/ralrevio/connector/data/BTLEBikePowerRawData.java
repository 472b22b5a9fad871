/*
 * Bluetooth LE variant of the bike power raw record; it only passes the receive time up.
 */
package com.ralrevio.connector.data;

@Deprecated
public class BTLEBikePowerRawData extends BikePowerRawData {

    public BTLEBikePowerRawData(long dataTime) {
        super(dataTime);
    }

}

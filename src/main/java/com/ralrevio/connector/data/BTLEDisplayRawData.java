package com.ralrevio.connector.data;

/** 
 * types of data the Bluetooth LE Display device can receive
 */
public class BTLEDisplayRawData extends DisplayRawData {

    /**
     * Adds nothing; only the subclass type sets it apart from DisplayRawData.
     */
    public BTLEDisplayRawData(long dataTime) {
        super(dataTime);
    }

}

package com.ralrevio.connector.data;

/** 
 * types of data the Bluetooth LE Heartrate device can send
 */
public class BTLEHeartrateRawData extends HeartrateRawData {

    /**
     * Adds nothing; only the subclass type sets it apart from HeartrateRawData.
     */
    public BTLEHeartrateRawData(long dataTime) {
        super(dataTime);
    }

}

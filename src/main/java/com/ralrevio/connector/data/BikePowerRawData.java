/*
 * Bundles the decoded bike power records under one receive time. Callers set sensorType and the
 * record fields, which start out null.
 */
package com.ralrevio.connector.data;

import com.ralrevio.connector.HardwareConnectorTypes;

/** 
 * types of data the Bike Power sensor can send
 */
@Deprecated
public class BikePowerRawData extends SensorRawData {

    public BikePowerRawData(long dataTime) {
        super(dataTime);
    }

    public HardwareConnectorTypes.BikePowerType sensorType;
    public BikePowerPowerOnlyData powerOnlyData;
    public BikePowerWheelTorqueData wheelTorqueData;
    public BikePowerCrankTorqueData crankTorqueData;
    public BikePowerCTFData crankTorqueFreqData;
    /**
     * Calibration instead starts as the all-unknown default, so it is non-null right after
     * construction.
     */
    public BikePowerCalibrationData calibrationData = new BikePowerCalibrationData();
}

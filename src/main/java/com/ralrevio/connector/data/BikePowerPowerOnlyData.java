/*
 * Holds power, pedal-balance and cadence readings as public mutable fields that callers set after
 * construction; the constructor only stores the receive time.
 */
package com.ralrevio.connector.data;

/** 
 * type of data the Bike Power sensor can send
 */
public class BikePowerPowerOnlyData extends SensorData {

    public BikePowerPowerOnlyData(long dataTime) {
        super(dataTime);
    }

    public int accumulatedPower;
    public int instantPower;
    public float pedalPowerContributionPercent;
    public short instantCadence;
    public boolean pedalPowerSupported;
    public boolean pedalDifferentiation;
    public long averagePower;
    public short eventCount;
}

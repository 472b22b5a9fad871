/*
 * Holds torque, frequency, slope, cadence, power and timing readings as public mutable fields that
 * callers set after construction; the constructor only passes the receive time to SensorData.
 */
package com.ralrevio.connector.data;

/** 
 * type of data the Bike Power sensor can send
 */
public class BikePowerCTFData extends SensorData {

    public BikePowerCTFData(long dataTime) {
        super(dataTime);
    }

    public float accumulatedTorque;
    public long torqueFrequency;
    public int slope;
    public long averageTorque;
    public long averageCadence;
    public long averagePower;
    public long accumulatedCrankTicks;
    public short eventCount;
    public int torqueTickStamp;
    public int calibrationOffset;
    public int timestamp;
}

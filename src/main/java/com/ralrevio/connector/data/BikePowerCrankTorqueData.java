package com.ralrevio.connector.data;

/** 
 * type of data the Bike Power sensor can send
 */
public class BikePowerCrankTorqueData extends SensorData {

    /**
     * Holder only; the units in the field comments are not converted or enforced anywhere here.
     */
    public BikePowerCrankTorqueData(long dataTime) {
        super(dataTime);
    }

    public float accumulatedTorque; // Newton Meters
    public long accumulatedCrankPeriod; // milliseconds
    public long accumulatedCrankTicks;
    public long averageCadence;
    public long angularVelocity;
    public long averagePower;
    public long averageTorque; // Newton meters
    public short crankTicks; // Number of pedal revolution ticks between events
    public short instantCadence;
    public short eventCount;
}

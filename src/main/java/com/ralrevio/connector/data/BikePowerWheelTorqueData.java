package com.ralrevio.connector.data;

/** 
 * type of data the Bike Power sensor can send
 */
public class BikePowerWheelTorqueData extends SensorData {

    /**
     * Plain holder; calculatedCrankTicks and the averages are stored as given, with no derivation
     * here.
     */
    public BikePowerWheelTorqueData(long dataTime) {
        super(dataTime);
    }

    public float accumulatedTorque;
    public long accumulatedWheelPeriod;
    public long accumulatedWheelTicks;
    public long angularVelocity;
    public short instantCadence;
    public int wheelRPM;
    public long averageSpeed;
    public long averagePower;
    public long averageTorque;
    public long calculatedCrankTicks; // Number of pedal revolution ticks between events
    public short eventCount;
    public short wheelTicks;
    public long distance;
}

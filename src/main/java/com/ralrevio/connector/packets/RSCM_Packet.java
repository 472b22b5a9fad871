/*
 * Parses a run speed and cadence measurement into typed fields, or builds one up through chained
 * setters, with a has-flag beside each field telling whether it holds data. The byte-array
 * constructor reads a flags byte, then speed and cadence unconditionally, then stride length and
 * total distance only when their flag bits are set, so later field offsets shift with the flags.
 * The timestamp-only constructor leaves every has-flag false until the matching setter runs. Each
 * setter sets its flag and returns this so calls can be chained.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

public class RSCM_Packet extends Packet {
    
    private boolean running;
    private boolean runningSet;
    
    private boolean strideLengthSet;

    private boolean totalDistanceSet;

    private int instantaneousCadenceRpm;
    private boolean instantaneousCadenceSet;

    private double instantaneousSpeedMps;
    private boolean instantaneousSpeedSet;
    
    private double instantaneousStrideLengthMeters;

    private long totalDistance_1_10m;

    /**
     * Needs at least 4 bytes (flags, two speed bytes, cadence), plus 2 more when stride length is
     * flagged and 4 more when total distance is flagged, so at most 10.
     */
    public RSCM_Packet(byte[] data) {
        super(Type.RSCM_Packet);
        
        // Cursor advanced by every read, so each optional field lands right after whatever came
        // before it.
        int position = 0;

        int flags = Decode.uint8(data[position++]);
        
        strideLengthSet = (flags & 0x01) > 0;
        totalDistanceSet = (flags  & 0x02) > 0;
        running = (flags  & 0x04) > 0;
        // The running bit is always present in the flags byte, so a parsed packet always reports
        // this field as known.
        runningSet = true;
        
        
        // Java evaluates arguments left to right, so the first speed byte goes in as the first
        // argument. Example: raw value 640 gives 640 / 256.0 = 2.5 m/s.
        instantaneousSpeedMps = Decode.uint16(data[position++], data[position++]) / 256.0;
        instantaneousSpeedSet = true;

        instantaneousCadenceRpm = Decode.uint8(data[position++]);
        instantaneousCadenceSet = true;

        // Example: raw value 125 gives 125 / 100.0 = 1.25 m; when the flag is clear the field
        // stays 0.0 and the cursor does not move.
        if (strideLengthSet) {
            instantaneousStrideLengthMeters = Decode.uint16(data[position++], data[position++]) / 100.0;
        }
        if (totalDistanceSet) {
            // With both flags set the distance bytes are at indexes 6 to 9; with only the distance
            // flag they are at 4 to 7.
            totalDistance_1_10m = Decode.uint32(data[position++], data[position++],data[position++],data[position++]);
        }
    }

    /**
     * Creates an empty packet for callers that fill it through the setters; every has-flag starts
     * false.
     */
    public RSCM_Packet(long receptionTimeMs) {
        super(Type.RSCM_Packet, receptionTimeMs);
    }

    public synchronized int getInstantaneousCadenceRpm() {
        return instantaneousCadenceRpm;
    }

    public synchronized double getInstantaneousSpeedMps() {
        return instantaneousSpeedMps;
    }

    public synchronized double getInstantaneousStrideLengthMeters() {
        return instantaneousStrideLengthMeters;
    }

    public synchronized long getTotalDistance_1_10m() {
        return totalDistance_1_10m;
    }

    public synchronized boolean hasInstantaneousCadence() {
        return instantaneousCadenceSet;
    }

    public synchronized boolean hasInstantaneousSpeed() {
        return instantaneousSpeedSet;
    }

    public synchronized boolean hasInstantaneousStrideLength() {
        return strideLengthSet;
    }

    public synchronized boolean hasIsRunning() {
        return runningSet;
    }

    public synchronized boolean hasTotalDistance() {
        return totalDistanceSet;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Setters mark their field as present even for a zero value, so has-flags separate "zero" from
     * "not supplied".
     */
    public synchronized RSCM_Packet setInstantaneousCadenceRpm(int instantaneousCadenceRpm) {
        this.instantaneousCadenceRpm = instantaneousCadenceRpm;
        instantaneousCadenceSet = true;
        return this;
    }

    public synchronized RSCM_Packet setinstantaneousSpeedMps(double speedMps) {
        this.instantaneousSpeedMps = speedMps;
        instantaneousSpeedSet = true;
        return this;
    }

    public synchronized RSCM_Packet setInstantaneousStrideLengthMeters(double strideLengthMeters) {
        this.instantaneousStrideLengthMeters = strideLengthMeters;
        strideLengthSet = true;
        return this;
    }

    public synchronized RSCM_Packet setIsRunning(boolean isRunning) {
        this.running = isRunning;
        runningSet = true;        
        return this;
    }

    public synchronized RSCM_Packet setTotalDistance_1_10m(long totalDistance_1_10m) {
        this.totalDistance_1_10m = totalDistance_1_10m;
        totalDistanceSet = true;
        return this;
    }

    @Override
    public String toString() {
        return "RSCM_Packet [" +
                "hasInstantaneousStrideLength=" + strideLengthSet +
                ", hasTotalDistance=" + totalDistanceSet +
                ", instantaneousCadenceRpm=" + instantaneousCadenceRpm +
                ", instantaneousSpeedMps=" + instantaneousSpeedMps +
                ", instantaneousStrideLengthMeters=" + instantaneousStrideLengthMeters +
                ", isRunning=" + running +
                ", totalDistance_1_10m=" + totalDistance_1_10m +
                "]"; 
    }
}

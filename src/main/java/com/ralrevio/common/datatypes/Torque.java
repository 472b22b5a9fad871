/*
 * Wraps a torque value in newton-meters as an immutable value object. Instances come only from
 * fromNewtonMeters, turn into Power when multiplied by an AngularSpeed, print with two decimals
 * and compare by the exact bit pattern of their double.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Torque is a measure of force multiplied by perpendicular distance from the axis. How much a force
 * acting on an object causes that object to rotate.
 * 
 * NB Immutable.
 * 
 */
public class Torque {

    /**
     * The pattern "#.00" always keeps two fraction digits but an optional integer digit, so 12.5
     * prints as "12.50" and 0.5 as ".50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final double mNewtonMeters;

    private Torque(double newtonMeters) {
        mNewtonMeters = newtonMeters;
    }

    public double asNewtonMeters() {
        return mNewtonMeters;
    }

    /**
     * Power is torque times angular speed in radians per second; for example 10 Nm at 100 rad/s
     * gives Power.fromWatts(1000).
     */
    public Power asPower(AngularSpeed angularSpeed) {
        return Power.fromWatts(mNewtonMeters * angularSpeed.asRadiansPerSecond());
    }

    @Override
    public String toString() {
        return decimalFormat.format(mNewtonMeters) + " Nm";
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // CLASS METHODS
    // ////////////////////////////////////////////////////////////////////////////////////

    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // The hash folds the same bit pattern that equals compares, so equal torques always hash
        // alike.
        temp = Double.doubleToLongBits(mNewtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Torque other = (Torque) obj;
        // Comparing raw bits rather than values means 0.0 and -0.0 are unequal while NaN equals
        // itself.
        if (Double.doubleToLongBits(mNewtonMeters) != Double.doubleToLongBits(other.mNewtonMeters))
            return false;
        return true;
    }

}

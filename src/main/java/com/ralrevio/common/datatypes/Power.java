/*
 * Immutable power value in watts that can be turned into torque by dividing by an angular speed;
 * equality and hashing use the raw double bits.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Power {

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    public Torque asTorque(AngularSpeed angularSpeed) {
        // Torque is power over angular velocity in rad/s: 100 W at 60 rpm (2π rad/s) gives about
        // 15.92 N·m; at 0 rpm the double division yields infinity, or NaN when watts is also 0.
        return Torque.fromNewtonMeters(watts / angularSpeed.asRadiansPerSecond());
    }

    public double asWatts() {
        return watts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Power other = (Power) o;
        return (Double.doubleToLongBits(this.watts) == Double.doubleToLongBits(other.watts));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(watts);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // Two decimals, e.g. 250 W prints "250.00 watts".
        return decimalFormat.format(watts) + " watts";
    }

}

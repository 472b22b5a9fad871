/*
 * Immutable rotational speed kept in revolutions per minute, converted to radians per second on
 * demand; Power.asTorque and Speed.fromAngularSpeed consume it.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class AngularSpeed {

    /**
     * Shared zero value built through the normal factory.
     */
    public static final AngularSpeed ZERO = AngularSpeed.fromRevolutionsPerMinute(0);

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
        return new AngularSpeed(revolutionsPerMinute);
    }

    // radians per second
    public static double convertRevolutionsPerMinuteToRadiansPerSecond(double revolutionsPerMinute) {
        // One revolution is 2π radians and a minute is 60 seconds, so rpm*2π/60 reduces to
        // rpm*π/30; 60 rpm gives 2π rad/s.
        return (revolutionsPerMinute * Math.PI) / 30.0;
    }

    private final double revolutionsPerMinute;

    private AngularSpeed(double revolutionsPerMinute) {
        this.revolutionsPerMinute = revolutionsPerMinute;
    }

    public double asRadiansPerSecond() {
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    public double asRevolutionsPerMinute() {
        return revolutionsPerMinute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        AngularSpeed other = (AngularSpeed) o;
        // Bitwise comparison of the doubles, consistent with the hashCode below.
        return (Double.doubleToLongBits(this.revolutionsPerMinute) == Double.doubleToLongBits(other.revolutionsPerMinute));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(revolutionsPerMinute);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // Two decimals with no leading zero, e.g. 33.333 prints "33.33 rpm".
        return decimalFormat.format(revolutionsPerMinute) + " rpm";
    }

}

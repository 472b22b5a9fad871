/*
 * Immutable angle stored in degrees; the factories and the static converters move between degrees
 * and radians, and equality, hashing and the two-decimal display all use the degree value.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Angle {

    /**
     * The "#.00" pattern prints two decimals and no leading zero, so 0.5 shows as ".50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    public static Angle fromRadians(double radians) {
        return new Angle(convertRadiansToDegrees(radians));
    }

    public static double convertDegreesToRadians(double degrees) {
        // 180 degrees gives 180*2π/360 = π.
        return (degrees * 2 * Math.PI) / 360;
    }

    public static double convertRadiansToDegrees(double radians) {
        return (radians * 360) / (2 * Math.PI);
    }

    private final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public double asDegrees() {
        return degrees;
    }

    public double asRadians() {
        return convertDegreesToRadians(degrees);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Angle other = (Angle) o;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, matching
        // hashCode.
        return (Double.doubleToLongBits(this.degrees) == Double.doubleToLongBits(other.degrees));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(degrees);
        // Folds the 64 bits of the double into an int by XORing the high half onto the low half.
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        return decimalFormat.format(degrees) + " deg";
    }
}

/*
 * Immutable force value with no unit conversions; equality and hashing compare the raw double
 * bits, and toString prints two decimals with an " N" suffix.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * A force, stored in newtons (N).
 */
public class Force {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static Force fromNewtons(double newtons) {
        return new Force(newtons);
    }

    private final double newtons;

    private Force(double newtons) {
        this.newtons = newtons;
    }

    public double asNewtons() {
        return newtons;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Force other = (Force) o;
        // NaN equals NaN here, and 0.0 differs from -0.0.
        return (Double.doubleToLongBits(this.newtons) == Double.doubleToLongBits(other.newtons));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(newtons);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // 12.345 N prints as "12.35 N" because DecimalFormat rounds half-even by default.
        return decimalFormat.format(newtons) + " N";
    }

}

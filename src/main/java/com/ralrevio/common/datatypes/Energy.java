/*
 * Immutable energy amount stored in joules with a kilojoule factory and accessor; equality and
 * hashing use the raw double bits.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Energy {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        // 1.5 kJ is stored as 1500 J.
        return new Energy(kilojoules * 1000);
    }

    /**
     * The field is public, so callers can read it directly as well as through asJoules.
     */
    public final double joules;

    /**
     * Package-private, so classes in this package can build instances without the factories.
     */
    Energy(double joules) {
        this.joules = joules;
    }

    public double asJoules() {
        return joules;
    }

    public double asKilojoules() {
        return joules / 1000.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Energy other = (Energy) o;
        return (Double.doubleToLongBits(this.joules) == Double.doubleToLongBits(other.joules));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(joules);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        return decimalFormat.format(joules) + " joules";
    }

}

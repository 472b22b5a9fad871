/*
 * Immutable circle stored only by its radius in meters; the circumference and diameter factories
 * reduce their input to a radius, and every getter derives its value from that radius.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Circle {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static Circle fromCircumference(double circumferenceMeters) {
        // A 2.0 m circumference gives radius 2.0/(2π) ≈ 0.318 m.
        return new Circle(circumferenceMeters / (2 * Math.PI));
    }

    public static Circle fromDiameter(double diameterMeters) {
        return new Circle(diameterMeters / 2.0);
    }

    public static Circle fromRadius(double radiusMeters) {
        return new Circle(radiusMeters);
    }

    private final double radiusMeters;

    private Circle(double radiusMeters) {
        this.radiusMeters = radiusMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Circle other = (Circle) o;
        return (Double.doubleToLongBits(this.radiusMeters) == Double.doubleToLongBits(other.radiusMeters));
    }

    public double getAreaSquareMeters() {
        // πr²: a 0.5 m radius gives about 0.785 m².
        return Math.PI * radiusMeters * radiusMeters;
    }

    public double getCircumferenceMeters() {
        // Speed.fromAngularSpeed multiplies this by revolutions per minute to get meters per
        // minute.
        return 2 * Math.PI * radiusMeters;
    }

    public double getDiameterMeters() {
        return 2 * radiusMeters;
    }

    public double getRadiusMeters() {
        return radiusMeters;
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(radiusMeters);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // Shows the stored radius, so a circle built from a 2.0 m diameter prints "1.00 meters
        // (radius)".
        return decimalFormat.format(radiusMeters) + " meters (radius)";
    }

}

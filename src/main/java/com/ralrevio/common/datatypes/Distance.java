/*
 * Immutable length kept in meters. Each factory converts its unit to meters through a static
 * convertXToMeters helper, and each asX accessor converts back through the matching
 * convertMetersToX helper. The helpers are public, so they also serve as standalone unit
 * converters.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Distance {

    public static Distance fromCentimeters(double centimeters) {
        // 250 centimeters are stored as 2.5 meters.
        return new Distance(convertCentimetersToMeters(centimeters));
    }

    public static Distance fromKilometers(double kilometers) {
        return new Distance(convertKilometersToMeters(kilometers));
    }

    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance fromMiles(double miles) {
        return new Distance(convertMilesToMeters(miles));
    }

    public static Distance fromMillimeters(double millimeters) {
        return new Distance(convertMillimetersToMeters(millimeters));
    }

    public static double convertCentimetersToMeters(double centimeters) {
        // 250 centimeters give 2.5 meters.
        return centimeters / 100;
    }

    public static double convertKilometersToMeters(double kilometers) {
        return kilometers * 1000;
    }

    public static double convertMetersToCentimeters(double meters) {
        return meters * 100;
    }

    public static double convertMetersToKilometers(double meters) {
        return meters / 1000;
    }

    public static double convertMetersToMiles(double meters) {
        // 1609.344 meters make one international mile, so 5000 m is about 3.107 miles.
        return meters / 1609.344;
    }

    public static double convertMetersToMillimeters(double meters) {
        // Meters to millimeters is a factor of 1000, the same factor as kilometers to meters but
        // applied the other way round.
        return meters * 1000;
    }

    public static double convertMilesToMeters(double miles) {
        // 26.2 miles give about 42164.8 meters.
        return miles * 1609.344;
    }

    public static double convertMillimetersToMeters(double millimeters) {
        return millimeters / 1000;
    }

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final double meters;

    private Distance(double meters) {
        this.meters = meters;
    }

    /**
     * Routed through the static converter so the instance and static paths always agree.
     */
    public double asCentiMeters() {
        return convertMetersToCentimeters(meters);
    }

    public double asKilometers() {
        return convertMetersToKilometers(meters);
    }

    public double asMeters() {
        return meters;
    }

    public double asMiles() {
        return convertMetersToMiles(meters);
    }

    public double asMillimeters() {
        return convertMetersToMillimeters(meters);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Distance other = (Distance) o;
        // Bitwise comparison of the doubles, so -0.0 and 0.0 meters are not equal, matching
        // hashCode.
        return (Double.doubleToLongBits(this.meters) == Double.doubleToLongBits(other.meters));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(meters);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // Always in meters with two decimals; values below one meter print without a leading zero,
        // e.g. ".25 meters".
        return decimalFormat.format(meters) + " meters";
    }


}

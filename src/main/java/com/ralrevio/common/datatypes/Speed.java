/*
 * Immutable linear speed kept in meters per second. It can be built from km/h, mph, meters per
 * minute, running pace, or a wheel's rotation speed and circle. Matching static helpers convert
 * between the units. Pace is the reciprocal of speed, so a speed of 0 becomes an infinite pace and
 * a pace of 0 becomes an infinite speed.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Speed {

    public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle wheelCircle) {
        // Circumference times revolutions per minute is the distance covered per minute: a 2.1 m
        // wheel at 90 rpm gives 189 m/min, stored as 3.15 m/s.
        return fromMetersPerMinute(wheelCircle.getCircumferenceMeters() * angularSpeed.asRevolutionsPerMinute());
    }

    public static Speed fromKilometersPerHour(double kilometersPerHour) {
        return new Speed(convertKilometersPerHourToMetersPerSecond(kilometersPerHour));
    }

    public static Speed fromMetersPerMinute(double metersPerMinute) {
        return new Speed(metersPerMinute / 60.0);
    }

    public static Speed fromMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public static Speed fromMilesPerHour(double milesPerHour) {
        return new Speed(convertMilesPerHourToMetersPerSecond(milesPerHour));
    }

    public static Speed fromMinutesPerKilometer(double minutesPerKm) {
        return new Speed(convertMinutesPerKilometerToMetersPerSecond(minutesPerKm));
    }

    public static Speed fromMinutesPerMile(double minutesPerMile) {
        return new Speed(convertMinutesPerMileToMetersPerSecond(minutesPerMile));
    }

    public static double convertKilometersPerHourToMetersPerSecond(double kilometersPerHour) {
        // A meter per second is 3.6 km/h, so 36 km/h gives 10 m/s.
        return kilometersPerHour / 3.6;
    }

    public static double convertKilometersPerHourToMilesPerHour(double kilometersPerHour) {
        // 0.621371 miles per kilometer, so 100 km/h is about 62.14 mph.
        return kilometersPerHour * 0.621371;
    }

    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        // 2.23693629 mph per m/s equals 3600/1609.344, so 10 m/s is about 22.37 mph.
        return metersPerSecond * 2.23693629;
    }

    public static double convertMetersPerSecondToMinutesPerKilometer(double metersPerSecond) {
        // 16.6667 approximates 1000/60, the minutes needed to cover a kilometer at 1 m/s: 3.3333
        // m/s gives 5 min/km, and 0 m/s gives infinity.
        return 16.6667 / metersPerSecond;
    }

    public static double convertMetersPerSecondToMinutesPerMile(double metersPerSecond) {
        // 26.8224 is 1609.344/60, the minutes per mile at 1 m/s: 4.4704 m/s (10 mph) gives 6
        // min/mile.
        return 26.8224 / metersPerSecond;
    }

    public static double convertMilesPerHourToKilometersPerHour(double milesPerHour) {
        // 1.60934 km per mile, so 10 mph is about 16.09 km/h.
        return milesPerHour * 1.60934;
    }

    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        // Divides by the same factor convertMetersPerSecondToMilesPerHour multiplies by, so the
        // two are inverses.
        return milesPerHour / 2.23693629;
    }

    public static double convertMinutesPerKilometerToMetersPerSecond(double minPerKm) {
        // It uses the same constant as the reverse conversion, so applying it twice returns the
        // input: 5 min/km gives 3.3333 m/s and back gives 5.
        return 16.6667 / minPerKm;
    }

    public static double convertMinutesPerMileToMetersPerSecond(double minPerMi) {
        // A 6 min/mile pace gives 26.8224/6 = 4.4704 m/s; a 0 pace gives infinity.
        return 26.8224 / minPerMi;
    }

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final double metersPerSecond;

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    public double asKilometersPerHour() {
        return convertMetersPerSecondToKilometersPerHour(metersPerSecond);
    }

    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    public double asMilesPerHour() {
        return convertMetersPerSecondToMilesPerHour(metersPerSecond);
    }

    public double asMinutesPerKilometer() {
        return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond);
    }

    public double asMinutesPerMile() {
        return convertMetersPerSecondToMinutesPerMile(metersPerSecond);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Speed other = (Speed) o;
        return (Double.doubleToLongBits(this.metersPerSecond) == Double.doubleToLongBits(other.metersPerSecond));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(metersPerSecond);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // Always reported in meters per second with two decimals.
        return decimalFormat.format(metersPerSecond) + " mps";
    }

    public String toString(String tab) {
        // A multi-line dump of all five units, each line prefixed by the given string; the values
        // are raw doubles, not rounded like toString.
        return tab + " asKilometersPerHour " + asKilometersPerHour()
                + "\n" + tab + " asMetersPerSecond " + asMetersPerSecond()
                + "\n" + tab + " asMilesPerHour " + asMilesPerHour()
                + "\n" + tab + " asMinutesPerKilometer " + asMinutesPerKilometer()
                + "\n" + tab + " asMinutesPerMile " + asMinutesPerMile();
    }

}

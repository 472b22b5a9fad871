/*
 * Immutable event rate kept as events per second. The factories scale from per-hour, per-minute
 * and per-millisecond, and the accessors scale back. The sign tests compare against ZERO, and
 * compare orders two rates by value.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Rate {

    public static final Rate ZERO = Rate.fromEventsPerSecond(0.0);

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    public static int compare(Rate a, Rate b) {
        // Double.compare puts -0.0 below 0.0 and NaN above every number; a null argument throws
        // NullPointerException.
        return Double.compare(a.eventsPerSecond, b.eventsPerSecond);
    }

    public static Rate fromEventsPerHour(double eventsPerHour) {
        // 7200 events per hour give 2 per second.
        return new Rate(eventsPerHour / 3600.0);
    }

    public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
        // 0.5 events per millisecond give 500 per second.
        return new Rate(eventsPerMillisecond * 1000);
    }

    public static Rate fromEventsPerMinute(double eventsPerMinute) {
        return new Rate(eventsPerMinute / 60.0);
    }

    public static Rate fromEventsPerSecond(double eventsPerSecond) {
        return new Rate(eventsPerSecond);
    }


    private final double eventsPerSecond;

    private Rate(double eventsPerSecond) {
        this.eventsPerSecond = eventsPerSecond;
    }

    public double asEventsPerHour() {
        return eventsPerSecond * 3600.0;
    }

    public double asEventsPerMillisecond() {
        return eventsPerSecond / 1000.0;
    }

    public double asEventsPerMinute() {
        return eventsPerSecond * 60.0;
    }

    public double asEventsPerSecond() {
        return eventsPerSecond;
    }

    public boolean isPositive() {
        // Plain double comparisons: -0.0 counts as zero, and NaN is neither positive, negative nor
        // zero.
        return eventsPerSecond > ZERO.eventsPerSecond;
    }

    public boolean isNegative() {
        return eventsPerSecond < ZERO.eventsPerSecond;
    }

    public boolean isZero() {
        return eventsPerSecond == ZERO.eventsPerSecond;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Rate other = (Rate) o;
        return (Double.doubleToLongBits(this.eventsPerSecond) == Double.doubleToLongBits(other.eventsPerSecond));
    }

    @Override
    public int hashCode() {
        final long temp = Double.doubleToLongBits(eventsPerSecond);
        return (31 + (int) (temp ^ (temp >>> 32)));
    }

    @Override
    public String toString() {
        // A rate of 2 per second prints "2.00/sec, 120.00/min".
        return decimalFormat.format(eventsPerSecond) + "/sec, " +
                decimalFormat.format(asEventsPerMinute()) + "/min";
    }

}

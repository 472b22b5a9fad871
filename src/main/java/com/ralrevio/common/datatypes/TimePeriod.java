package com.ralrevio.common.datatypes;

/**
 * Represents a period of time in milliseconds (can't be negative).
 * 
 * NB Immutable.
 */
public class TimePeriod {

    /**
     * Shared instance for a zero period; since instances are immutable it can be handed out
     * freely.
     */
    public final static TimePeriod ZERO = fromMilliseconds(0);

    private final long mMs;
    private final String mHumanReadable;

    private TimePeriod(long ms) {
        // Every factory ends here, so negative input is stored as its absolute value, e.g. -1500
        // becomes 1500 ms.
        mMs = Math.abs(ms);
        mHumanReadable = convertMillisecondsToHumanReadable(mMs);
    }

    public long asMilliseconds() {
        return mMs;
    }

    public double asSeconds() {
        return (double) mMs / 1000;
    }

    /**
     * The sum goes through the absolute value, so adding -5000 to 2000 ms gives 3000 ms, not zero.
     */
    public TimePeriod add(long ms) {
        return fromMilliseconds(mMs + ms);
    }

    @Override
    public String toString() {
        return mHumanReadable;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // CLASS METHODS
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param date1
     * @param date2
     * @return the time period between the two time instants.
     */
    public static TimePeriod between(TimeInstant date1, TimeInstant date2) {
        return fromMilliseconds(Math.abs(date1.asMillisecondsSinceRef()
                - date2.asMillisecondsSinceRef()));
    }

    /**
     * @param ms1
     * @param ms2
     * @return the time period between the two millisecond values.
     */
    public static TimePeriod betweenMilliseconds(long ms1, long ms2) {
        return fromMilliseconds(Math.abs(ms1 - ms2));
    }

    public static TimePeriod fromAdditionOf(TimePeriod... additionalTimePeriods) {
        long timeMs = 0;
        for (TimePeriod additionalTimePeriod : additionalTimePeriods) {
            timeMs += additionalTimePeriod.asMilliseconds();
        }
        // With no arguments the loop never runs and the result is a zero period.
        return new TimePeriod(timeMs);
    }

    public static TimePeriod fromMilliseconds(long ms) {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromSeconds(double s) {
        // The cast truncates toward zero, so 1.2349 s becomes 1234 ms.
        return new TimePeriod((long) (s * 1000));
    }

    /**
     * Used to convert a TimePeriod to a human readable string.
     * 
     * @param tp
     * @return TimePeriod as string.
     */
    public static String convertMillisecondsToHumanReadable(long tp) {
        tp = Math.abs(tp);

        StringBuilder sb = new StringBuilder();

        // Each unit is printed only when the remainder reaches it, e.g. 3723004 ms gives "1h 2m 3s
        // 4ms" and 3600000 ms gives just "1h".
        if (tp >= 60 * 60 * 1000) {
            long h = (tp / (60 * 60 * 1000));
            tp = tp % (60 * 60 * 1000);
            sb.append(h).append("h ");
        }

        if (tp >= 60 * 1000) {
            long m = (tp / (60 * 1000));
            tp = tp % (60 * 1000);
            sb.append(m).append("m ");
        }

        if (tp >= 1000) {
            long s = (tp / (1000));
            tp = tp % (1000);
            sb.append(s).append("s ");
        }

        // Milliseconds are also printed when nothing else was, so 0 gives "0ms" rather than an
        // empty string.
        if (tp > 0 || sb.length() == 0) {
            sb.append(tp).append("ms ");
        }

        return sb.toString().trim();
    }

    /**
     * @param after
     * @param before
     * @return the difference between the specified time periods.
     */
    public static TimePeriod subtract(TimePeriod after, TimePeriod before) {
        // The result is always non-negative, so subtract(2 s, 5 s) gives 3 s, the same as
        // subtract(5 s, 2 s).
        return new TimePeriod(after.mMs - before.mMs);
    }

    /**
     * @param tp1
     * @param tp2
     * @return less than 0 if tp1 is shorter than tp2, greater than 0 if tp1 is longer, 0 if the
     * same.
     */
    public static int compare(TimePeriod tp1, TimePeriod tp2) {
        return Long.compare(tp1.mMs, tp2.mMs);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds both halves of the 64-bit value, matching equals, which compares only mMs.
        result = prime * result + (int) (mMs ^ (mMs >>> 32));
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
        TimePeriod other = (TimePeriod) obj;
        if (mMs != other.mMs)
            return false;
        return true;
    }

}

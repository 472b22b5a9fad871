/*
 * Immutable point in time counted in milliseconds from the reference that System.currentTimeMillis
 * and java.util.Date share. Ordering, equality and hashing all use that single count, so compareTo
 * agrees with equals. getAge measures the instant against the current clock, and format renders it
 * as text in the default time zone.
 */
package com.ralrevio.common.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeInstant implements Comparable<TimeInstant> {

	public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
		return new TimeInstant(millisecondsSinceRef);
	}

	public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
		// Whole seconds are multiplied by 1000.
		return new TimeInstant(secondsSinceRef * 1000L);
	}

	public static TimeInstant now() {
		return TimeInstant.fromMillisecondsSinceRef(System.currentTimeMillis());
	}

	private final long millisecondsSinceRef;

	private TimeInstant(long millisecondsSinceRef) {
		this.millisecondsSinceRef = millisecondsSinceRef;
	}

	public long asMillisecondsSinceRef() {
		return millisecondsSinceRef;
	}

	public long asSecondsSinceRef() {
		// Integer division truncates toward zero: 1999 ms gives 1 second, and -1500 ms gives -1.
		return millisecondsSinceRef / 1000L;
	}

	@Override
	public int compareTo(TimeInstant another) {
		// Long.compare avoids the overflow that subtracting two distant timestamps could cause.
		return Long.compare(millisecondsSinceRef, another.millisecondsSinceRef);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		TimeInstant that = (TimeInstant) o;
		return millisecondsSinceRef == that.millisecondsSinceRef;
	}

	public String format(String format) {
		// A new SimpleDateFormat per call; the US locale fixes month and day names, while the JVM
		// default time zone still decides the clock fields.
		return new SimpleDateFormat(format, Locale.US).format(new Date(millisecondsSinceRef));
	}

	public TimePeriod getAge() {
		// Positive for instants in the past and negative for those in the future.
		return TimePeriod.fromMilliseconds(System.currentTimeMillis() - millisecondsSinceRef);
	}

	@Deprecated
	public long getMillisecondsSinceRef() {
		return millisecondsSinceRef;
	}

	@Override
	public int hashCode() {
		// Folds the long into an int the same way Long.hashCode does, then adds 31.
		return 31 + (int) (millisecondsSinceRef ^ (millisecondsSinceRef >>> 32));
	}

	@Override
	public String toString() {
		// Prints the date and time on a 24-hour clock, followed by the raw millisecond count in
		// parentheses.
		return format("yyyy/MM/dd HH:mm:ss") + " (" + millisecondsSinceRef + ")";
	}

}

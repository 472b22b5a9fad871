/*
 * Computes the reference instant's epoch milliseconds once, at class load, in the default time
 * zone. decode adds an offset to that value before passing it to TimeInstant, and encode subtracts
 * it from the instant's milliseconds.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between TimeInstant and millisecond offsets from 01/02/2000 00:00:00 local time.
 */
public class Time_20000102 {

	private final static Logger logger = new Logger(Time_20000102.class);

	private final static long referenceMillis;

	static {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		// The default zone is read only here, so a later change of zone does not move the
		// reference.
		sdf.setTimeZone(TimeZone.getDefault());

		long millis = 0L;

		try {
			Date date = sdf.parse("01/02/2000 00:00:00");
			millis = date.getTime();
		} catch (ParseException e) {
			// Fails class initialisation instead of leaving the reference at 0.
			throw new AssertionError(e.getMessage());
		}

		referenceMillis = millis;
	}

	/**
	 * Logs at verbose level on every call.
	 */
	public static TimeInstant decode(long tostoffset ) {
		TimeInstant result = TimeInstant.fromMillisecondsSinceRef(referenceMillis + tostoffset);
		logger.v("decode", tostoffset, ">>", result);
		return result;
	}

	public static long encode(TimeInstant time) {
		long result = time.asMillisecondsSinceRef() - referenceMillis;
		logger.v("encode", result, "<<", time);
		return result;
	}

}

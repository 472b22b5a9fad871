package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Converts a 16bit device tick counter into device time in ms, handling rollover.
 */
public class WFTimestamp3 {

	private long accumDeviceTimeTicks = 0;
	private long rawTimeBaseMs = 0;
	private long currentDeviceTimeMs = 0;
	/**
	 * Zero means unset, and the first update stores inputTime here. An inputTime of 0 leaves it
	 * zero, so the next call is also treated as first.
	 */
	private long firstDeviceTimeMs;
	private int lastDeviceTimeTicks = 0;
	private long lastInputTimeMs = 0;
	private long lastDeviceTimeDeltaMs;
	private long rolloverCount = 0;
	private boolean rolloverOverflow = true;
	private final int rolloverThreshold;
	private final int tickRate;
	private final Logger logger;

	/**
	 * @param rolloverThresholdMs threshold in ms to support rollover
	 * @param ticksPerSecond tick frequency in Hz
	 * @param tag unique tag for logging purposes
	 */
	public WFTimestamp3(int rolloverThresholdMs, int ticksPerSecond, String tag) {
		rolloverThreshold = rolloverThresholdMs;
		tickRate = ticksPerSecond;
		logger = new Logger(WFTimestamp3.class.getSimpleName() + " " + tag);
	}

	/** @return current device time in ms */
	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs;
	}

	/** @return delta ms since first call to updateTimestamp */
	public long getCurrentDeviceTimePeriodMs() {
		return currentDeviceTimeMs - firstDeviceTimeMs;
	}

	/** @return ticks accumulated since the time base was last reset */
	public long getAccumDeviceTimeTicks() {
		return accumDeviceTimeTicks;
	}

	/** @return true if the latest update reset the time base */
	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}

	/**
	 * @param ticks device tick count
	 * @param inputTime absolute time in ms that data was received
	 * @return true if device time changed
	 */
	public boolean updateTimestamp(int ticks, long inputTime) {

		boolean changed = false;
		logger.v("updateTimestamp", ticks, inputTime);

		// On the first call lastInputTimeMs is 0, so this is the whole inputTime. The isFirstCall
		// check covers that case anyway.
		long timeDeltaMs = inputTime - lastInputTimeMs;

		boolean isFirstCall = (firstDeviceTimeMs == 0);
		// A receive gap longer than the threshold may hide more than one 16-bit wrap, so ticks are
		// ignored and the base restarts at inputTime.
		boolean sensorTimeJustRolledOver = (timeDeltaMs > rolloverThreshold);
		boolean shouldSetBaseFirst = isFirstCall || sensorTimeJustRolledOver;
		
		if (shouldSetBaseFirst) {
			// On first call or rollover, the input time becomes the base
			logger.v("Rollover detected");
			rawTimeBaseMs = inputTime;
			currentDeviceTimeMs = inputTime;
			accumDeviceTimeTicks = 0;
			// Only affects the changed check below, which then reports a change for any nonzero
			// ticks. The real ticks are stored at the end.
			lastDeviceTimeTicks = 0;
			rolloverOverflow = true;
			rolloverCount += 1;
			if (isFirstCall) {
				firstDeviceTimeMs = inputTime;
			}
		}
		else {
			// Keep time advancing throughout calculations
			int timeDeltaTicks = (ticks - lastDeviceTimeTicks) & 0xffff;	// 16bit profile
			accumDeviceTimeTicks += timeDeltaTicks;
			// Converting the running total rather than each step keeps rounding error below 1 ms.
			// At 1024 Hz, 512 ticks give 500 ms.
			long tempAccumMs = Math.round(accumDeviceTimeTicks * 1000.0 / tickRate);
			long tempDeviceTimeMs = rawTimeBaseMs + tempAccumMs;
			// Updated only on non-reset calls, so after a reset it keeps the previous value.
			lastDeviceTimeDeltaMs = tempDeviceTimeMs - currentDeviceTimeMs;
			currentDeviceTimeMs = tempDeviceTimeMs;
			rolloverOverflow = false;
		}
		if (ticks != lastDeviceTimeTicks) {
			changed = true;
		}
		lastInputTimeMs = inputTime;
		lastDeviceTimeTicks = ticks;

		logger.v("updateTimestamp", changed, inputTime - currentDeviceTimeMs);

		return changed;

	}

	/**
	 * Variant of updateTimestamp that also resets the time base when the time elapsed since the
	 * previous call exceeds the tick-derived delta plus 3 ms.
	 * 
	 * @param ticks device tick count
	 * @param inputTime absolute time in ms that data was received
	 * @return true if device time changed
	 */
	public boolean updateTimestampMurraySpecialEdition(int ticks, long inputTime) {

		boolean changed = false;
		logger.v("updateTimestampMurraySpecialEdition", ticks, inputTime);

		long timeDeltaMs = inputTime - lastInputTimeMs;

		// Measured against the previous call's ticks, before any reset below.
		int timeDeltaTicks = (ticks - lastDeviceTimeTicks) & 0xffff;	// 16bit profile
		long calculatedTimeDeltaMs = Math.round(timeDeltaTicks * 1000.0 / tickRate);
		// 3 ms of slack: the base resets when the receive gap exceeds the tick-derived time by
		// more than this. At 1024 Hz, 100 ticks give 98 + 3 = 101 ms, so a 102 ms gap resets.
		calculatedTimeDeltaMs += 3;

		boolean isFirstCall = (firstDeviceTimeMs == 0);
		boolean sensorTimeJustRolledOver = (timeDeltaMs > rolloverThreshold);

		boolean shouldSetBaseFirst = isFirstCall || sensorTimeJustRolledOver || calculatedTimeDeltaMs < timeDeltaMs;

		if (shouldSetBaseFirst) {
			// On first call or rollover, the input time becomes the base
			logger.v("Rollover detected");
			accumDeviceTimeTicks = 0;
			rawTimeBaseMs = inputTime;
			currentDeviceTimeMs = inputTime;
			lastDeviceTimeTicks = 0;
			rolloverOverflow = true;
			rolloverCount += 1;
			if (isFirstCall) {
				firstDeviceTimeMs = inputTime;
			}
		}
		else {
			// Keep time advancing throughout calculations
			accumDeviceTimeTicks += timeDeltaTicks;
			long tempAccumMs = Math.round(accumDeviceTimeTicks * 1000.0 / tickRate);
			long tempDeviceTimeMs = rawTimeBaseMs + tempAccumMs;
			lastDeviceTimeDeltaMs = tempDeviceTimeMs - currentDeviceTimeMs;
			currentDeviceTimeMs = tempDeviceTimeMs;
			rolloverOverflow = false;
		}
		if (ticks != lastDeviceTimeTicks) {
			changed = true;
		}
		lastInputTimeMs = inputTime;
		lastDeviceTimeTicks = ticks;

		logger.v("updateTimestampMurraySpecialEdition", changed, inputTime - currentDeviceTimeMs);

		return changed;

	}

	/** Change in device time ms from the latest call to updateTimestamp */
	public long getLastDeviceTimeDeltaMs() {
		return lastDeviceTimeDeltaMs;
	}

	/** device ticks from latest call to updateTimestamp */
	public int getLastDeviceTimeTicks() {
		return lastDeviceTimeTicks;
	}

	@Override
	public String toString() {
		return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + rolloverCount + "]";
	}

}

package com.ralrevio.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Accumulates coded values (such as accumulated torque) that wrap around to 0
 * once they pass their rollover value.
 * 
 * The difference between each pair of successive coded values is added to the
 * accumulated value, and each value is tagged with the time it was received so
 * the period over which the accumulation took place can be calculated.
 * 
 * This accumulation process will only work if values are received regularly
 * enough to prevent the accumulation of multiple rollovers of the coded values:
 * the accumulator cannot count how many rollovers occurred between two given values.
 */
public class CodedValueAccumulator {

	/**
	 * rollover represents the maximum value the value can hold before rolling over.
	 * rollover should be 
	 * 0xFF (255) for 8 bit,
	 * 0xFFFF (65535) for 16 bit,
	 * 0xFFFFFF (16777215) for 24 bit, or
	 * -1 for no rollover mask
	 */
	@SuppressWarnings("boxing")
	private static final Collection<Long> VALID_ROLLOVERS = Arrays.asList(0xFFl, 0xFFFFl, 0xFFFFFFl, -1l);
	
	private final long rollover;
	
	private long accumulatedValue;
	
	private long lastValue;
	
	private long initTimeMs;
	
	private long lastTimeMs;
	
	/**
	 * @param initValue
	 * @param initTimeMs
	 * @param rollover	0xFF (255) for 8 bit, 0xFFFF (65535) for 16 bit, 0xFFFFFF (16777215) for 24 bit, or -1
	 */
	public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {
		// -1 is accepted as a start value and treated as 0; any other negative value throws.
		if (initValue == -1l) {
			initValue = 0;
		} else if (initValue < 0) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		}
		
		// VALID_ROLLOVERS holds Long values. contains() matches only because rollover is a long
		// parameter boxed to Long.
		if (!VALID_ROLLOVERS.contains(rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		} 
		
		// With rollover -1 there is no upper bound on the start value.
		if (rollover != -1 && initValue > rollover) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
		}
		
		// The first value is only a baseline; nothing is counted until registerValue.
		this.accumulatedValue = 0;
		this.lastValue = initValue;
		this.initTimeMs = initTimeMs;
		this.lastTimeMs = initTimeMs;
		this.rollover = rollover;
	}
	
	public long getAccumulatedValue() {
		return this.accumulatedValue;
	}
	
	public long getAccumulationPeriodMs() {
		return this.lastTimeMs - initTimeMs;
	}
	
	public long getInitTimeMs() {
		return initTimeMs;
	}
	
	public long getLastTimeMs() {
		return lastTimeMs;
	}
	
	public long getLastValue() {
		return lastValue;
	}
	
	/**
	 * @return true if value accumulated 
	 */
	public boolean registerValue(long newValue, long timeMs) {
		
		// Masking the difference with the rollover handles a single wrap-around
		// of the coded value
		long delta = (newValue - lastValue) & rollover;
		
		// Example with rollover 0xFFFF: last 65530 and new 4 give (4 - 65530) & 0xFFFF = 10. Two
		// wraps between successive values count as one.
		accumulatedValue += delta;
		lastValue = newValue;
		lastTimeMs = timeMs;
		
		// False when the coded value did not change, or moved by an exact multiple of rollover +
		// 1.
		return delta != 0;
	}
	
	/**
	 * lastValue is kept, so the next delta is still measured from the last received value. The
	 * period restarts at the last reception time.
	 */
	public void reset() {
		accumulatedValue = 0;
		initTimeMs = lastTimeMs;
	}
	
}

/*
 * Integrates a sampled rate over time. Each registerRate adds the trapezoid area between the
 * previous rate and the new rate to accumulatedEvents. The average rate is those events divided by
 * the elapsed time, converted back to the configured unit. Internally, rates are held as events
 * per millisecond, and reset restarts accumulation from the last sample.
 */
package com.ralrevio.connector.conn.characteristics;

public class Integrator {

	public static enum RateType {
		PER_MINUTE, PER_SECOND
	};

	private final RateType rateType;

	/**
	 * The last rate in events per millisecond; it forms the left edge of the next trapezoid.
	 */
	private double lastEventsPerMs;

	private double accumulatedEvents;

	/**
	 * The count includes the initial value; reset sets it to 1.
	 */
	private long samples;

	private long lastTimeMs;

	private long firstTimeMs;

	/**
	 * Integer division truncates, so 1000 ms over 3 samples gives 333.
	 */
	private long avgMsPerSample;

	private double lastRate;

	/**
	 * Counts the initial value as the first sample and sets both time marks to initialTimeMs, so
	 * accumulation time starts at zero.
	 */
	public Integrator(RateType rateType, double initialValue, long initialTimeMs) {
		this.rateType = rateType;
		this.lastRate = initialValue;
		this.lastEventsPerMs = convertToEventsPerMs(rateType, initialValue);
		this.lastTimeMs = initialTimeMs;
		this.firstTimeMs = initialTimeMs;

		samples++;
	}

	public void registerRate(double value, long timeMs) {
		// deltaT is measured from the previous sample, so a timestamp earlier than the last one
		// adds a negative area.
		double deltaT = timeMs - lastTimeMs;

		double rate = convertToEventsPerMs(rateType, value);

		// area of the rectangle n = rate * deltaT;

		// area of n trapezoid the parallel lines are the rate at 
		// the beginning and the rate at the end of the period, and the height is the difference in the times.
		// (a+b)*h/2 = a*h + (b-a)*h/2
		double driftRate = rate - lastEventsPerMs;
		// Example, PER_MINUTE: 60 at 0 ms, then 120 at 1000 ms: 0.001*1000 + 0.001*1000*0.5 = 1.5
		// events.
		double trapezoid = lastEventsPerMs * deltaT + driftRate * deltaT * 0.5;

		accumulatedEvents += trapezoid;
		lastEventsPerMs = rate;
		samples++;

		lastRate = value;
		lastTimeMs = timeMs;

		// Continuing the example: 1000 ms / 2 samples = 500.
		avgMsPerSample = (lastTimeMs - firstTimeMs) / samples;
	}

	public long getAccumulationTimeMs() {
		return lastTimeMs - firstTimeMs;
	}

	public long getAvgMsPerSample() {
		return avgMsPerSample;
	}

	public double getAccumulatedEvents() {
		return accumulatedEvents;
	}

	/**
	 * Gets the average rate since initialization or reset.
	 * 
	 * @see #getAccumulationTimeMs()
	 */
	public double getAvgRate() {
		// With no accumulated events, as right after construction or reset, the last rate is
		// returned unchanged.
		if (accumulatedEvents == 0) {
			return lastRate;
		} else {
			// Continuing the example: 1.5 / 1000 ms * 60000 = 90 per minute, the mean of 60 and
			// 120.
			double rate = accumulatedEvents / (lastTimeMs - firstTimeMs);
			switch (rateType) {
			case PER_MINUTE:
				return rate * 1000 * 60;
			case PER_SECOND:
				return rate * 1000;
			default:
				throw new AssertionError("Unexpected enum constant " + rateType);
			}
		}
	}

	public RateType getRateType() {
		return rateType;
	}

	public double getLastRate() {
		return lastRate;
	}

	/**
	 * Reset the accumulator.
	 */
	public void reset() {
		// Moves the start to the last sample and keeps lastRate, so the next registerRate
		// integrates from it.
		firstTimeMs = lastTimeMs;

		lastEventsPerMs = convertToEventsPerMs(rateType, lastRate);
		accumulatedEvents = 0;

		samples = 1;
		avgMsPerSample = 0;
	}

	//
	// Object
	//

	@Override
	public String toString() {
		return "Integrator [rateType=" + rateType + ", lastEventsPerMs=" + lastEventsPerMs + ", accumulatedEvents="
				+ accumulatedEvents + ", samples=" + samples + ", lastTimeMs=" + lastTimeMs + ", firstTimeMs="
				+ firstTimeMs + ", avgMsPerSample=" + avgMsPerSample + ", lastRate=" + lastRate + ", getAvgRate()="
				+ getAvgRate() + "]";
	}

	/**
	 * 60 per minute becomes 0.001 per ms; 60 per second becomes 0.06 per ms.
	 */
	private static double convertToEventsPerMs(RateType rateType, double rate) {
		switch (rateType) {
		case PER_MINUTE:
			return rate / (1000 * 60);
		case PER_SECOND:
			return rate / 1000;
		default:
			throw new AssertionError("Unexpected enum constant " + rateType);
		}
	}

}

/*
 * Turns running speed and cadence measurement packets into five capability data streams.
 * processPacket passes each RSCM packet to updateFromPacket. Holding the lock on state, that
 * method updates the integrators and the distance accumulator, builds a new Data record for each
 * field present, stores it and calls a notify method that posts listener calls to
 * mCallbackHandler. The getters read the latest records under the same lock. The reset methods
 * restart an integrator or the accumulator and post a reset callback. Each capability has its own
 * listener set, so a listener hears only the streams it registered for.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RSCM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The running speed and cadence measurement helper. Speed and cadence are integrated over time
 * into distance and steps, the device's total distance is accumulated across rollovers, and each
 * capability is registered with its first value.
 */
public class RSCM_Helper extends CharacteristicHelper implements RunSpeed, RunStepRate, RunDistance, RunStride, RunSteps {

	private static final Logger logger = new Logger(RSCM_Helper.class);

	/**
	 * Every field is read and written only while synchronized on the instance.
	 */
	private static class RunState {
		/**
		 * Null until the first packet with a speed. It is fed metres per second with a PER_SECOND
		 * rate type, and its accumulated events are read as metres.
		 */
		Integrator speedIntegrator;
		/**
		 * Null until the first cadence arrives. It is fed steps per minute with PER_MINUTE, and
		 * its accumulated events are read as steps.
		 */
		Integrator stepRateIntegrator;
		/**
		 * Null until the first total distance arrives; it holds values in tenths of a metre.
		 */
		CodedValueAccumulator distanceAccumulator;
		RunSpeed.Data speed;
		RunStepRate.Data stepRate;
		RunDistance.Data distance;
		RunStride.Data stride;
		RunSteps.Data steps;
	}

	/**
	 * Also the lock object: every synchronized block in this class locks it.
	 */
	private final RunState state = new RunState();

	/**
	 * Copy-on-write sets let a posted Runnable iterate while other threads add or remove
	 * listeners, with no ConcurrentModificationException. Adding the same listener twice keeps one
	 * entry, so that listener is called once per event.
	 */
	private final CopyOnWriteArraySet<RunSpeed.Listener> speedListeners = new CopyOnWriteArraySet<RunSpeed.Listener>();
	private final CopyOnWriteArraySet<RunStepRate.Listener> stepRateListeners = new CopyOnWriteArraySet<RunStepRate.Listener>();
	private final CopyOnWriteArraySet<RunDistance.Listener> distanceListeners = new CopyOnWriteArraySet<RunDistance.Listener>();
	private final CopyOnWriteArraySet<RunStride.Listener> strideListeners = new CopyOnWriteArraySet<RunStride.Listener>();
	private final CopyOnWriteArraySet<RunSteps.Listener> stepsListeners = new CopyOnWriteArraySet<RunSteps.Listener>();

	public RSCM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(RunSpeed.Listener listener) {
		speedListeners.add(listener);
	}

	@Override
	public void addListener(RunStepRate.Listener listener) {
		stepRateListeners.add(listener);
	}

	@Override
	public void addListener(RunDistance.Listener listener) {
		distanceListeners.add(listener);
	}

	@Override
	public void addListener(RunStride.Listener listener) {
		strideListeners.add(listener);
	}

	@Override
	public void addListener(RunSteps.Listener listener) {
		stepsListeners.add(listener);
	}

	@Override
	public void removeListener(RunSpeed.Listener listener) {
		speedListeners.remove(listener);
	}

	@Override
	public void removeListener(RunStepRate.Listener listener) {
		stepRateListeners.remove(listener);
	}

	@Override
	public void removeListener(RunDistance.Listener listener) {
		distanceListeners.remove(listener);
	}

	@Override
	public void removeListener(RunStride.Listener listener) {
		strideListeners.remove(listener);
	}

	@Override
	public void removeListener(RunSteps.Listener listener) {
		stepsListeners.remove(listener);
	}

	/**
	 * Returns null until a packet carrying this field has arrived, because only updateFromPacket
	 * assigns it.
	 */
	@Override
	public RunSpeed.Data getRunSpeedData() {
		synchronized (state) {
			return state.speed;
		}
	}

	@Override
	public RunStepRate.Data getRunStepRateData() {
		synchronized (state) {
			return state.stepRate;
		}
	}

	@Override
	public RunDistance.Data getRunDistanceData() {
		synchronized (state) {
			return state.distance;
		}
	}

	@Override
	public RunStride.Data getRunStrideData() {
		synchronized (state) {
			return state.stride;
		}
	}

	@Override
	public RunSteps.Data getRunStepsData() {
		synchronized (state) {
			return state.steps;
		}
	}

	/**
	 * Like the other resets, this keeps the last data; the new totals start with the next packet.
	 */
	@Override
	public void resetRunSpeedData() {
		// If no speed has arrived yet, the integrator is null and nothing is reset, but listeners
		// are still told of a reset.
		synchronized (state) {
			if (state.speedIntegrator != null) {
				state.speedIntegrator.reset();
			}
		}

		// Checked outside the lock; when no one listens, an empty Runnable is not queued.
		if (speedListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : speedListeners) {
					listener.onRunSpeedDataReset();
				}
			}
		});
	}

	@Override
	public void resetRunStepRateData() {
		synchronized (state) {
			if (state.stepRateIntegrator != null) {
				state.stepRateIntegrator.reset();
			}
		}

		if (stepRateListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : stepRateListeners) {
					listener.onRunStepRateDataReset();
				}
			}
		});
	}

	@Override
	public void resetRunDistanceData() {
		synchronized (state) {
			if (state.distanceAccumulator != null) {
				state.distanceAccumulator.reset();
			}
		}

		if (distanceListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : distanceListeners) {
					listener.onRunDistanceDataReset();
				}
			}
		});
	}

	@Override
	public void processPacket(Packet packet) {
		// Packets of any other type are ignored without error.
		if (packet.isType(Packet.Type.RSCM_Packet)) {
			updateFromPacket((RSCM_Packet) packet);
		}
	}

	@Override
	protected void clearListeners() {
		// The data and integrators in state stay as they are; only the subscriptions are dropped.
		speedListeners.clear();
		stepRateListeners.clear();
		distanceListeners.clear();
		strideListeners.clear();
		stepsListeners.clear();
	}

	/**
	 * Runs under the state lock; notify only posts, so listeners run outside it.
	 */
	private void updateFromPacket(RSCM_Packet packet) {
		synchronized (state) {
			// Every record built from this packet shares one TimeInstant, taken from the packet's
			// reception time.
			long timeMs = packet.getReceptionTimeMsSinceRef();
			TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

			if (packet.hasInstantaneousSpeed()) {
				double speedMps = packet.getInstantaneousSpeedMps();

				// The first speed only seeds the integrator, so distance starts at zero.
				if (state.speedIntegrator == null) {
					state.speedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timeMs);
				} else {
					state.speedIntegrator.registerRate(speedMps, timeMs);
				}

				// The instantaneous speed comes from the packet. Average speed, distance and
				// elapsed period come from the integrator, whose accumulated events are taken as
				// metres.
				state.speed = new RunSpeed.Data(time, Speed.fromMetersPerSecond(speedMps),
						Speed.fromMetersPerSecond(state.speedIntegrator.getAvgRate()),
						Distance.fromMeters(state.speedIntegrator.getAccumulatedEvents()),
						TimePeriod.fromMilliseconds(state.speedIntegrator.getAccumulationTimeMs()));
				notifyRunSpeedData(state.speed);
				// Called for every packet that carries a speed, not only the first.
				registerCapability(Capability.CapabilityType.RunSpeed);
			}

			if (packet.hasInstantaneousCadence()) {
				int stepsPerMinute = packet.getInstantaneousCadenceRpm();
				// Stays 0 for the seeding packet. Later packets read it before registerRate, so
				// the comparison below spans exactly this packet.
				double stepsBefore = 0;

				if (state.stepRateIntegrator == null) {
					state.stepRateIntegrator = new Integrator(Integrator.RateType.PER_MINUTE, stepsPerMinute, timeMs);
				} else {
					stepsBefore = state.stepRateIntegrator.getAccumulatedEvents();
					state.stepRateIntegrator.registerRate(stepsPerMinute, timeMs);
				}

				double steps = state.stepRateIntegrator.getAccumulatedEvents();
				state.stepRate = new RunStepRate.Data(time, Rate.fromEventsPerMinute(stepsPerMinute),
						Rate.fromEventsPerMinute(state.stepRateIntegrator.getAvgRate()), steps,
						TimePeriod.fromMilliseconds(state.stepRateIntegrator.getAccumulationTimeMs()));
				notifyRunStepRateData(state.stepRate);
				registerCapability(Capability.CapabilityType.RunStepRate);

				// A steps event is signalled for each packet that completes at least one more
				// whole step.
				if (Math.floor(steps) > Math.floor(stepsBefore)) {
					// Example: stepsBefore 3.8 and steps 4.1 floor to 3 and 4, so one event is
					// raised. Going from 4.1 to 4.9 raises none, and a jump from 3.8 to 6.2 still
					// raises only one. The record therefore carries only the time, not a count.
					state.steps = new RunSteps.Data(time);
					notifyRunStepsData(state.steps);
					registerCapability(Capability.CapabilityType.RunSteps);
				}
			}

			if (packet.hasTotalDistance()) {
				long distance_1_10m = packet.getTotalDistance_1_10m();

				// The total distance is a uint32; the first value only sets the baseline.
				if (state.distanceAccumulator == null) {
					state.distanceAccumulator = new CodedValueAccumulator(distance_1_10m, timeMs, -1L);
				} else {
					state.distanceAccumulator.registerValue(distance_1_10m, timeMs);
				}

				// Example: an accumulated value of 1234 tenths becomes 123.4 m. The period also
				// comes from the accumulator.
				state.distance = new RunDistance.Data(time,
						Distance.fromMeters(state.distanceAccumulator.getAccumulatedValue() / 10.0),
						TimePeriod.fromMilliseconds(state.distanceAccumulator.getAccumulationPeriodMs()));
				notifyRunDistanceData(state.distance);
				registerCapability(Capability.CapabilityType.RunDistance);
			}

			if (packet.hasInstantaneousStrideLength()) {
				// Stride is not accumulated; each packet's value replaces the last one.
				state.stride = new RunStride.Data(time, Distance.fromMeters(packet.getInstantaneousStrideLengthMeters()));
				notifyRunStrideData(state.stride);
				registerCapability(Capability.CapabilityType.RunStride);
			}
		}
	}

	private void notifyRunSpeedData(final RunSpeed.Data data) {
		// Logs even when no listener is registered, because the log call comes before the early
		// return.
		logger.d("notifyRunSpeedData", data);

		if (speedListeners.isEmpty())
			return;

		// Posting hands the callbacks to the handler's thread, so they run after updateFromPacket
		// has released the lock. The set is iterated only when the Runnable runs, so a listener
		// removed in between is not called.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : speedListeners) {
					listener.onRunSpeedData(data);
				}
			}
		});
	}

	private void notifyRunStepRateData(final RunStepRate.Data data) {
		logger.d("notifyRunStepRateData", data);

		if (stepRateListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : stepRateListeners) {
					listener.onRunStepRateData(data);
				}
			}
		});
	}

	private void notifyRunDistanceData(final RunDistance.Data data) {
		logger.d("notifyRunDistanceData", data);

		if (distanceListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : distanceListeners) {
					listener.onRunDistanceData(data);
				}
			}
		});
	}

	private void notifyRunStrideData(final RunStride.Data data) {
		logger.d("notifyRunStrideData", data);

		if (strideListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStride.Listener listener : strideListeners) {
					listener.onRunStrideData(data);
				}
			}
		});
	}

	private void notifyRunStepsData(final RunSteps.Data data) {
		logger.d("notifyRunStepsData", data);

		if (stepsListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSteps.Listener listener : stepsListeners) {
					listener.onRunStepsData(data);
				}
			}
		});
	}

}

/*
 * Turns crank and wheel revolution packets into cadence and wheel speed readings. processPacket
 * routes each packet to a crank or wheel handler, which holds the shared state5 lock for all of
 * its work. On the first reading the handler seeds an accumulator and a device timestamp. On later
 * readings with a new tick value it derives revolution and tick deltas, rejects implausible rates,
 * computes an instantaneous RPM and builds a Data snapshot that is posted to listeners through
 * mCallbackHandler. The getters read the same state under the same lock and report 0, or null for
 * the Data objects, until the first reading arrives.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CrankRevsPacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.WheelRevsPacket;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {
	
	private final static Logger logger = new Logger(CrankWheelRevsHelper.class);
	
	/**
	 * Mutable crank and wheel state; every read and write of its fields happens while synchronized
	 * on the state5 instance, so the accumulator, timestamp, RPM and Data of one side change
	 * together.
	 */
	private static class CrankWheelRevsState {
		
		// Crank Revs
		CodedValueAccumulator crankRevsAccumulator;
		WFTimestamp3 crankRevsTimestamp;
		/**
		 * Last accepted cadence in RPM, after any product-specific correction; it keeps its
		 * previous value when a reading is rejected.
		 */
		int instantCrankRpm;
		CrankRevs.Data crankRevsData;
		
		// Wheel Revs
		CodedValueAccumulator wheelRevsAccumulator;
		WFTimestamp3 wheelRevsTimestamp;
		int instantWheelRpm;
		WheelRevs.Data wheelRevsData;
		
	}
	
	/**
	 * Copy-on-write sets let listeners be added or removed while a posted callback is iterating
	 * them, and a second add of the same listener has no effect.
	 */
	private final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<CrankRevs.Listener>();
	private final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<WheelRevs.Listener>();
	
	private final CrankWheelRevsState state5 = new CrankWheelRevsState();

	public CrankWheelRevsHelper(Observer observer) {
		super(observer);
	}

	public void addListener(CrankRevs.Listener listener) {
		crankRevsListeners.add(listener);
	}

	public void addListener(WheelRevs.Listener listener) {
		wheelRevsListeners.add(listener);
	}

	/**
	 * @return long the total number of crank revolutions
	 */
	public long getAccumCrankRevs() {
		synchronized (state5) {
			if (state5.crankRevsAccumulator != null) {
				return state5.crankRevsAccumulator.getAccumulatedValue();
			}
			return 0;
		}
	}

	/**
	 * @return long crank accumulator period
	 */
	public long getAccumCrankRevsPeriodMs() {
		synchronized (state5) {
			if (state5.crankRevsTimestamp != null) {
				return state5.crankRevsTimestamp.getCurrentDeviceTimePeriodMs();
			}
			return 0;
		}
	}

	/**
	 * @return long the total number of wheel revolutions
	 */
	public long getAccumWheelRevs() {
		synchronized (state5) {
			if (state5.wheelRevsAccumulator != null) {
				return state5.wheelRevsAccumulator.getAccumulatedValue();
			}
			return 0;
		}
	}

	/**
	 * @return long wheel accumulator period
	 */
	public long getAccumWheelRevsPeriodMs() {
		synchronized (state5) {
			if (state5.wheelRevsTimestamp != null) {
				return state5.wheelRevsTimestamp.getCurrentDeviceTimePeriodMs();
			}
			return 0;
		}
	}

	/**
	 * @return int the last crank revolution count reported by the device
	 */
	public int getCrankRevs() {
		synchronized (state5) {
			if (state5.crankRevsAccumulator != null) {
				// Reads the accumulator's last value, which the delta calculation in
				// processCrankRevsPacket also treats as the previous raw count; it is not the
				// accumulated total from getAccumCrankRevs.
				return (int) state5.crankRevsAccumulator.getLastValue();
			}
			return 0;
		}
	}

	@Override
	public CrankRevs.Data getCrankRevsData() {
		synchronized (state5) {
			// Null until the first crank reading has been processed, because the field is only
			// assigned in processCrankRevsPacket.
			return state5.crankRevsData;
		}
	}

	/**
	 * @return long the time in milliseconds (device time) when the last crank event was processed.
	 */
	public long getCrankRevsTimeMs() {
		synchronized (state5) {
			if (state5.crankRevsTimestamp != null) {
				return state5.crankRevsTimestamp.getCurrentDeviceTimeMs();
			}
			return 0;
		}
	}

	/**
	 * @return int instantaneous crank rpm (RPMs)
	 */
	public int getInstantCrankRpm() {
		synchronized (state5) {
			return state5.instantCrankRpm;
		}
	}

	/**
	 * @return int instantaneous wheel rpm (RPMs)
	 */
	public int getInstantWheelRPM() {
		synchronized (state5) {
			return state5.instantWheelRpm;
		}
	}

	/**
	 * @return long the last wheel revolution count reported by the device
	 */
	public long getWheelRevs() {
		synchronized (state5) {
			if (state5.wheelRevsAccumulator != null) {
				return (int) state5.wheelRevsAccumulator.getLastValue();
			}
			return 0;
		}
	}

	@Override
	public WheelRevs.Data getWheelRevsData() {
		synchronized (state5) {
			return state5.wheelRevsData;
		}
	}

	/**
	 * @return long the time in milliseconds (device time) when the last wheel event was processed.
	 */
	public long getWheelRevsTimeMs() {
		synchronized (state5) {
			if (state5.wheelRevsTimestamp != null) {
				return state5.wheelRevsTimestamp.getCurrentDeviceTimeMs();
			}
			return 0;
		}
	}

	public boolean hasCrankRevs() {
		synchronized (state5) {
			return state5.crankRevsAccumulator != null;
		}
	}

	public boolean hasWheelRevs() {
		synchronized (state5) {
			return state5.wheelRevsAccumulator != null;
		}
	}

	/**
	 * @see com.ralrevio.connector.conn.characteristics.CharacteristicHelper#processPacket(com.ralrevio.connector.packets.Packet)
	 */
	@Override
	public void processPacket(Packet packet) {
		// Two independent checks rather than else-if, so a packet that is an instance of both
		// types updates both crank and wheel state.
		if (packet instanceof CrankRevsPacket) {
			processCrankRevsPacket((CrankRevsPacket) packet);
		}
		if (packet instanceof WheelRevsPacket) {
			processWheelRevsPacket((WheelRevsPacket) packet);
		}
	}

	public void removeListener(CrankRevs.Listener listener) {
		crankRevsListeners.remove(listener);
	}

	public void removeListener(WheelRevs.Listener listener) {
		wheelRevsListeners.remove(listener);
	}

	private void notifyCrankRevsData(final CrankRevs.Data data) {
		logger.d("notifyCrankRevsData", data);

		if (crankRevsListeners.isEmpty()) {
			return;
		}

		// Listeners run later on the callback handler rather than on the processing thread, and
		// they receive the reference captured here, so a later packet replacing
		// state5.crankRevsData does not change what this callback delivers.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CrankRevs.Listener listener : crankRevsListeners) {
					listener.onCrankRevsData(data);
				}
			}
		});
	}

	private void notifyWheelRevsData(final WheelRevs.Data data) {
		logger.d("notifyWheelRevsData", data);

		if (wheelRevsListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (WheelRevs.Listener listener : wheelRevsListeners) {
					listener.onWheelRevsData(data);
				}
			}
		});
	}

	private void processCrankRevsPacket(CrankRevsPacket packet) {
		long receptionTimeMsSinceRef = ((Packet) packet).getReceptionTimeMsSinceRef();
		TimeInstant time = TimeInstant.fromMillisecondsSinceRef(receptionTimeMsSinceRef);

		synchronized (state5) {
			if (packet.hasCrankRevs()) {

				int crankRevs = packet.getCrankRevs();
				int crankRevsTicks = packet.getCrankRevsTicks();

				// First crank reading: there is nothing to diff against yet, so the snapshot
				// carries zero speed, zero accumulated revolutions and a zero period, and
				// listeners still receive it.
				if (state5.crankRevsTimestamp == null) {

					state5.crankRevsAccumulator = new CodedValueAccumulator(crankRevs, receptionTimeMsSinceRef,
							65535L);

					state5.crankRevsTimestamp = new WFTimestamp3(packet.getCrankRevsTickRolloverMs(),
							packet.getCrankRevsTicksPerSecond(), "crankRevs");

					state5.crankRevsTimestamp.updateTimestampMurraySpecialEdition(crankRevsTicks,
							receptionTimeMsSinceRef);

					state5.crankRevsData = new CrankRevs.Data(time,
							TimeInstant.fromMillisecondsSinceRef(state5.crankRevsTimestamp.getCurrentDeviceTimeMs()),
							crankRevs, AngularSpeed.ZERO, 0, TimePeriod.ZERO);

					registerCapability(Capability.CapabilityType.CrankRevs);

					notifyCrankRevsData(state5.crankRevsData);

				} else {

					// A repeated tick value is ignored without touching state or notifying anyone;
					// this also keeps the ticks delta from being zero in the usual case.
					if (state5.crankRevsTimestamp.getLastDeviceTimeTicks() != crankRevsTicks) {

						// Masking with 0xFFFF keeps the difference to 16 bits, so counter
						// wraparound yields the forward distance: a last value of 65534 and a new
						// value of 2 give -65532, which masks to 4.
						int crankRevsDelta = 0xFFFF & (crankRevs - (int) state5.crankRevsAccumulator.getLastValue());

						int ticksDelta = 0xFFFF & (packet.getCrankRevsTicks()
								- state5.crankRevsTimestamp.getLastDeviceTimeTicks());

						// Example: 2 revolutions over 2048 ticks at 1024 ticks per second gives 2
						// / 2.0 = 1.0 revolution per second.
						float crankRevsPerSec = crankRevsDelta
								/ ((float) ticksDelta / packet.getCrankRevsTicksPerSecond());

						// Rates of 10 revolutions per second (600 RPM) or more are treated as bad
						// data and only logged. The accumulator and timestamp stay unchanged, so
						// the next delta is measured from the last accepted reading. A NaN rate
						// from 0/0 also fails this test.
						if (crankRevsPerSec < 10) {

							state5.crankRevsAccumulator.registerValue(crankRevs, receptionTimeMsSinceRef);

							state5.crankRevsTimestamp.updateTimestampMurraySpecialEdition(crankRevsTicks,
									receptionTimeMsSinceRef);

							// Continuing the example, 2 * 60 * 1024 / 2048 = 60 RPM; the 60L keeps
							// the product in long arithmetic before the division truncates.
							state5.instantCrankRpm = (int) (crankRevsDelta * 60L * packet.getCrankRevsTicksPerSecond()
									/ ticksDelta);

							// Example of the correction: 60 RPM gives 60 * 0.8652 + 5.2617 =
							// 57.17, and adding 0.5 before the cast rounds it to 57.
							if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
								// Y = 5.2617 + 0.8652*X where X is old cadence and Y is new
								// recalculated cadence
								float recalculated = state5.instantCrankRpm * 0.8652f + 5.2617f;
								state5.instantCrankRpm = (int) (recalculated + 0.5);
							}

							AngularSpeed instantCrankRpm = AngularSpeed.fromRevolutionsPerMinute(state5.instantCrankRpm);

							long accumCrankRevs = state5.crankRevsAccumulator.getAccumulatedValue();
							TimePeriod accumCrankRevsPeriod = TimePeriod
									.fromMilliseconds(state5.crankRevsTimestamp.getCurrentDeviceTimePeriodMs());

							state5.crankRevsData = new CrankRevs.Data(time, TimeInstant
									.fromMillisecondsSinceRef(state5.crankRevsTimestamp.getCurrentDeviceTimeMs()),
									crankRevs, instantCrankRpm, accumCrankRevs, accumCrankRevsPeriod);

							registerCapability(Capability.CapabilityType.CrankRevs);

							notifyCrankRevsData(state5.crankRevsData);

						} else {
							logger.w("process_CrankRevsPacket invalid crankRevsPerSec", crankRevsPerSec);
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors the crank path for wheel revolutions but uses a long revolution count, a different
	 * third accumulator argument and a plausibility limit of 50 revolutions per second.
	 */
	private void processWheelRevsPacket(WheelRevsPacket packet) {

		TimeInstant time = TimeInstant.fromMillisecondsSinceRef(((Packet) packet).getReceptionTimeMsSinceRef());

		synchronized (state5) {
			if (packet.hasWheelRevs()) {

				long wheelRevs = packet.getWheelRevs();
				int wheelRevsTicks = packet.getWheelRevsTicks();
				long receptionTimeMsSinceRef = ((Packet) packet).getReceptionTimeMsSinceRef();

				if (state5.wheelRevsTimestamp == null) {

					state5.wheelRevsAccumulator = new CodedValueAccumulator(wheelRevs, receptionTimeMsSinceRef,
							-1L);

					state5.wheelRevsTimestamp = new WFTimestamp3(packet.getWheelRevsTickRolloverMs(),
							packet.getWheelRevsTicksPerSecond(), "wheelRevs");

					state5.wheelRevsTimestamp.updateTimestampMurraySpecialEdition(wheelRevsTicks,
							receptionTimeMsSinceRef);

					state5.wheelRevsData = new WheelRevs.Data(time,
							TimeInstant.fromMillisecondsSinceRef(state5.wheelRevsTimestamp.getCurrentDeviceTimeMs()),
							wheelRevs, AngularSpeed.ZERO, 0, TimePeriod.ZERO);

					registerCapability(Capability.CapabilityType.WheelRevs);

					notifyWheelRevsData(state5.wheelRevsData);

				} else {
					if (state5.wheelRevsTimestamp.getLastDeviceTimeTicks() != wheelRevsTicks) {

						// Even though the count is a long, the mask keeps only the low 16 bits of
						// the difference, which is the same wraparound handling as the crank
						// delta.
						long wheelRevsDelta = 0xFFFFL & (wheelRevs - state5.wheelRevsAccumulator.getLastValue());

						int ticksDelta = 0xFFFF & (packet.getWheelRevsTicks()
								- state5.wheelRevsTimestamp.getLastDeviceTimeTicks());

						float wheelRevsPerSec = wheelRevsDelta
								/ ((float) ticksDelta / packet.getWheelRevsTicksPerSecond());

						// Rates of 50 revolutions per second (3000 RPM) or more are logged and
						// leave all wheel state unchanged.
						if (wheelRevsPerSec < 50) {

							state5.wheelRevsAccumulator.registerValue(wheelRevs, receptionTimeMsSinceRef);

							state5.wheelRevsTimestamp.updateTimestampMurraySpecialEdition(wheelRevsTicks,
									receptionTimeMsSinceRef);

							// Example: 3 revolutions over 1024 ticks at 1024 ticks per second
							// gives 3 * 60 * 1024 / 1024 = 180 RPM; wheel speed gets no
							// product-specific correction.
							state5.instantWheelRpm = (int) (wheelRevsDelta * 60 * packet.getWheelRevsTicksPerSecond()
									/ ticksDelta);

							AngularSpeed instantWheelRpm = AngularSpeed.fromRevolutionsPerMinute(state5.instantWheelRpm);

							long accumWheelRevs = state5.wheelRevsAccumulator.getAccumulatedValue();
							TimePeriod accumWheelRevsPeriod = TimePeriod
									.fromMilliseconds(state5.wheelRevsTimestamp.getCurrentDeviceTimePeriodMs());

							state5.wheelRevsData = new WheelRevs.Data(time, TimeInstant
									.fromMillisecondsSinceRef(state5.wheelRevsTimestamp.getCurrentDeviceTimeMs()),
									wheelRevs, instantWheelRpm, accumWheelRevs, accumWheelRevsPeriod);

							registerCapability(Capability.CapabilityType.WheelRevs);

							notifyWheelRevsData(state5.wheelRevsData);

						} else {
							logger.w("process_WheelRevsPacket invalid wheelRevsPerSec", wheelRevsPerSec);
						}
					}
				}
			}
		}
	}

	/**
	 * Drops both listener sets but leaves state5 intact, so the getters keep returning the last
	 * readings.
	 */
	@Override
	protected void clearListeners() {
		crankRevsListeners.clear();
		wheelRevsListeners.clear();
	}
	
}

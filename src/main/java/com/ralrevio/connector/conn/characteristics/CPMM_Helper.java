/*
 * Turns power-meter measurement packets into typed bike data and delivers each kind to its own
 * listeners. processPacket lets the superclass handle every packet first, then sends the two
 * power-measurement packet types to updateFromPacket. That method rebuilds the latest value of
 * each kind present, stores it in a shared BikeState, posts it to listeners through the callback
 * handler and registers the matching capability. The getters read those stored values under the
 * same lock on state, so a reader never sees a packet half applied.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CPMM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMM_Helper extends CrankWheelRevsHelper implements 
	BikeDeadSpotAngles,
	BikeEnergy,
	BikeExtremeMagnitudes,
	BikePedalPowerBalance,
	BikePedalPowerContribution,
	BikePower,
	BikeTorque {
	
	private static final Logger log = new Logger(CPMM_Helper.class);
	
	/**
	 * Copy-on-write sets ignore duplicate registrations and let a posted callback iterate while
	 * other threads add or remove listeners.
	 */
	private final CopyOnWriteArraySet<BikeDeadSpotAngles.Listener> deadSpotAnglesListeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
	private final CopyOnWriteArraySet<BikeEnergy.Listener> energyListeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
	private final CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener> extremeMagnitudesListeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
	private final CopyOnWriteArraySet<BikePedalPowerBalance.Listener> pedalPowerBalanceListeners = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
	private final CopyOnWriteArraySet<BikePedalPowerContribution.Listener> pedalPowerContributionListeners = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
	private final CopyOnWriteArraySet<BikePower.Listener> powerListeners = new CopyOnWriteArraySet<BikePower.Listener>();
	private final CopyOnWriteArraySet<BikeTorque.Listener> torqueListeners = new CopyOnWriteArraySet<BikeTorque.Listener>();

	/**
	 * Serves both as the holder of the latest decoded values and as the lock for every read and
	 * write of them; each field stays null until a packet carrying that kind of data arrives.
	 */
	private final BikeState state = new BikeState();

	public CPMM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(BikeDeadSpotAngles.Listener listener) {
		this.deadSpotAnglesListeners.add(listener);
	}

	@Override
	public void addListener(BikeEnergy.Listener listener) {
		this.energyListeners.add(listener);
	}

	@Override
	public void addListener(BikeExtremeMagnitudes.Listener listener) {
		this.extremeMagnitudesListeners.add(listener);
	}

	@Override
	public void addListener(BikePedalPowerBalance.Listener listener) {
		this.pedalPowerBalanceListeners.add(listener);
	}

	@Override
	public void addListener(BikePedalPowerContribution.Listener listener) {
		this.pedalPowerContributionListeners.add(listener);
	}

	@Override
	public void addListener(BikePower.Listener listener) {
		this.powerListeners.add(listener);
	}

	@Override
	public void addListener(BikeTorque.Listener listener) {
		this.torqueListeners.add(listener);
	}
	
	/**
	 * Returns the raw sum in 1/32 Nm units since the first packet with accumulated torque, or 0
	 * before any such packet; divide by 32 for newton-metres.
	 */
	public long getAccumTorque_1_32Nm() {
		synchronized (state) {
			return state.accumulator != null ? state.accumulator.getAccumulatedValue() : 0L;
		}
	}
	
	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		synchronized (state) {
			return state.deadSpotAngles;
		}
	}
	
	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (state) {
			return state.energy;
		}
	}
	
	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (state) {
			return state.extremeMagnitudes;
		}
	}
	
	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (state) {
			return state.pedalPowerBalance;
		}
	}
	
	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (state) {
			return state.pedalPowerContribution;
		}
	}

	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (state) {
			return state.power;
		}
	}

	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (state) {
			return state.torque;
		}
	}
	
	/**
	 * @return 0 if no instantaneous power known
	 */
	public int getInstantaneousPowerWatts() {
		synchronized (state) {
			// The cast truncates toward zero, so 250.9 W is reported as 250.
			return state.power != null ? (int) state.power.getInstantaneousPower().asWatts() : 0;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// The superclass sees each packet before the power-specific decoding here.
		super.processPacket(packet);
		
		// Both packet types are handled as CPMM_Packet; only the standard and vendor measurement
		// types reach updateFromPacket.
		if (packet.isType(Packet.Type.CPMM_StandardPacket) || packet.isType(Packet.Type.CPMM_WahooPacket)) {
			CPMM_Packet cpmmPacket = (CPMM_Packet) packet;
			updateFromPacket(cpmmPacket);
		}
	}

	@Override
	public void removeListener(BikeDeadSpotAngles.Listener listener) {
		this.deadSpotAnglesListeners.remove(listener);
	}

	@Override
	public void removeListener(BikeEnergy.Listener listener) {
		this.energyListeners.remove(listener);
	}

	@Override
	public void removeListener(BikeExtremeMagnitudes.Listener listener) {
		this.extremeMagnitudesListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerBalance.Listener listener) {
		this.pedalPowerBalanceListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerContribution.Listener listener) {
		this.pedalPowerContributionListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePower.Listener listener) {
		this.powerListeners.remove(listener);
	}

	@Override
	public void removeListener(BikeTorque.Listener listener) {
		this.torqueListeners.remove(listener);
	}

	private void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data data) {
		log.d("notifyBikeDeadSpotAnglesData", data);
		
		// Nothing is posted when no listener is registered. A listener added after a post but
		// before it runs still receives that data, because the set is read only when the runnable
		// executes.
		if (this.deadSpotAnglesListeners.isEmpty())
			return;

		// Listener callbacks run later on the handler's thread, not on the thread that decoded the
		// packet and holds the state lock.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeDeadSpotAngles.Listener listener : deadSpotAnglesListeners) {
					listener.onBikeDeadSpotAnglesData(data);
				}
			}
		});
	}
	
	private void notifyBikeEnergyData(final BikeEnergy.Data data) {
		log.d("notifyBikeEnergyData", data);

		if (this.energyListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeEnergy.Listener listener : energyListeners) {
					listener.onBikeEnergyData(data);
				}
			}
		});
	}
	
	private void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data data) {
		log.d("notifyBikeExtremeMagnitudesData", data);

		if (this.extremeMagnitudesListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeExtremeMagnitudes.Listener listener : extremeMagnitudesListeners) {
					listener.onBikeExtremeMagnitudesData(data);
				}
			}
		});
	}
	
	private void notifyBikePowerData(final BikePower.Data data) {
		log.d("notifyBikePowerData", data);
		
		if (this.powerListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePower.Listener listener : powerListeners) {
					listener.onBikePowerData(data);
				}
			}
		});
	}
	
	private void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data data) {
		log.d("notifyBikePedalPowerContributionData", data);
		
		if (this.pedalPowerContributionListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePedalPowerContribution.Listener listener : pedalPowerContributionListeners) {
					listener.onBikePedalPowerContributionData(data);
				}
			}
		});
	}
	
	private void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data data) {
		log.d("notifyBikePedalPowerBalanceData", data);
		
		if (this.pedalPowerBalanceListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePedalPowerBalance.Listener listener : pedalPowerBalanceListeners) {
					listener.onBikePedalPowerBalanceData(data);
				}
			}
		});
	}

	private void notifyBikeTorqueData(final BikeTorque.Data data) {
		log.d("notifyBikeTorqueData", data);
		
		if (this.torqueListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTorque.Listener listener : torqueListeners) {
					listener.onBikeTorqueData(data);
				}
			}
		});
	}

	/**
	 * Runs entirely under the state lock. For each kind of data present, it stores the new value,
	 * posts it, and then registers the capability. Power is handled first because every packet
	 * carries it.
	 */
	private void updateFromPacket(CPMM_Packet packet) {
		synchronized (state) {
			
			// One reception time stamps every value built from this packet and also drives the
			// torque accumulation period.
			long packetReceptionTimeMsSinceRef = packet.getReceptionTimeMsSinceRef();
	    	TimeInstant ti = TimeInstant.fromMillisecondsSinceRef(packetReceptionTimeMsSinceRef);
	    	
			Power power = Power.fromWatts(packet.getInstantaneousPowerWatts());

			// Power is stored and posted for every packet, whatever optional fields are present.
			state.power = new BikePower.Data(ti, power);
			notifyBikePowerData(state.power);
			// registerCapability notifies the observer only the first time a type is seen, so
			// calling it on every packet is harmless.
			registerCapability(CapabilityType.BikePower);
			
			// The power-contribution data is built only inside this branch, so it can never be
			// sent without balance data from the same packet.
			if (packet.hasPedalPowerBalance()) {
				float pedalPowerBalancePercent = packet.getPedalPowerBalancePercent();
				state.pedalPowerBalance = new BikePedalPowerBalance.Data(ti, power, pedalPowerBalancePercent);
				notifyBikePedalPowerBalanceData(state.pedalPowerBalance);
				registerCapability(CapabilityType.BikePedalPowerBalance);
				
				if (packet.isPowerBalanceKnownLeft()) {
					// Uses the same power and percentage as the balance data, and only when the
					// packet marks the balance as referring to the left pedal.
					state.pedalPowerContribution = new BikePedalPowerContribution.Data(ti, power, pedalPowerBalancePercent);
					notifyBikePedalPowerContributionData(state.pedalPowerContribution);
					registerCapability(CapabilityType.BikePedalPowerContribution);
				}
			}

			if (packet.hasAccumulatedTorque()) {
				int accumTorque_1_32Nm = packet.getAccumulatedTorque_1_32Nm();
				
				// The first torque packet only seeds the accumulator, so its torque and period are
				// both 0. Later packets add the masked difference. For example, 65530 followed by
				// 6 adds (6 - 65530) & 0xFFFF = 12, which is 12/32 = 0.375 Nm.
				if (state.accumulator == null) {					
					state.accumulator = new CodedValueAccumulator(accumTorque_1_32Nm, packetReceptionTimeMsSinceRef, 0xFFFF);
				} else {
					state.accumulator.registerValue(accumTorque_1_32Nm, packetReceptionTimeMsSinceRef);
				}
				
				// accumulated torque is coded in 1/32 Nm
				Torque torque = Torque.fromNewtonMeters(state.accumulator.getAccumulatedValue()/32.0);
				
				// The period runs from the first torque packet to this one, so average torque over
				// it can be derived from the accumulated total.
				TimePeriod tp = TimePeriod.fromMilliseconds(state.accumulator.getAccumulationPeriodMs());
				state.torque = new BikeTorque.Data(ti, torque, tp, packet.getAccumulatedTorqueSource());
				notifyBikeTorqueData(state.torque);
				registerCapability(CapabilityType.BikeTorque);
			}
						
			// Dead-spot angles, energy and extreme magnitudes exist only on the extended packet
			// subtype.
			if (packet instanceof CPMMS_Packet) {
				CPMMS_Packet cpmmsPacket = (CPMMS_Packet) packet;

				boolean hasDeadSpotTop = cpmmsPacket.hasDeadSpotAngleTop();
				boolean hasDeadSpotBottom = cpmmsPacket.hasDeadSpotAngleBottom();
				
				if (hasDeadSpotTop || hasDeadSpotBottom) {
					// Both angles are read whenever either flag is set, but only flagged ones
					// become Angle objects; an unflagged side is passed as null.
					int topDeg = cpmmsPacket.getDeadSpotAngleTopDegrees();
					int bottomDeg = cpmmsPacket.getDeadSpotAngleBottomDegrees();
					
					Angle angleTop = hasDeadSpotTop ? Angle.fromDegrees(topDeg) : null;
					Angle angleBottom = hasDeadSpotBottom ? Angle.fromDegrees(bottomDeg) : null;
					state.deadSpotAngles = new BikeDeadSpotAngles.Data(ti, angleTop, angleBottom);
					notifyBikeDeadSpotAnglesData(state.deadSpotAngles);
					registerCapability(CapabilityType.BikeDeadSpotAngles);
				}
				
				// Energy is reported as the packet's accumulated value in kilojoules, taken as is
				// with no accumulator of its own.
				if (cpmmsPacket.hasAccumulatedEnergy()) {
					Energy energy = Energy.fromKilojoules(cpmmsPacket.getAccumulatedEnergyKilojoules());
					state.energy = new BikeEnergy.Data(ti, energy);
					notifyBikeEnergyData(state.energy);
					registerCapability(CapabilityType.BikeEnergy);
				}
				
				boolean hasExtremeAngles = cpmmsPacket.hasExtremeAngles();
				boolean hasExtremeForceMagnitudes = cpmmsPacket.hasExtremeForceMagnitudes();
				boolean hasExtremeTorqueMagnitudes = cpmmsPacket.hasExtremeTorqueMagnitudes();
								
				// All six extremes are read when any group is flagged, but each max/min pair is
				// turned into values only if its own flag is set; an unflagged pair is passed to
				// the data object as two nulls.
				if (hasExtremeAngles || hasExtremeForceMagnitudes || hasExtremeTorqueMagnitudes) {
					int maxAngleDeg = cpmmsPacket.getExtremeAngleMaxDegrees();
					int minAngleDeg = cpmmsPacket.getExtremeAngleMinDegrees();
					int maxForceN = cpmmsPacket.getExtremeForceMagnitudeMaxNewtons();
					int minForceN = cpmmsPacket.getExtremeForceMagnitudeMinNewtons();
					double maxTorqueNm = cpmmsPacket.getExtremeTorqueMagnitudeMaxNm();
					double minTorqueNm = cpmmsPacket.getExtremeTorqueMagnitudeMinNm();
	
					Angle maxAngle = hasExtremeAngles ? Angle.fromDegrees(maxAngleDeg) : null;
					Angle minAngle = hasExtremeAngles ? Angle.fromDegrees(minAngleDeg) : null;
					Force maxForce = hasExtremeForceMagnitudes ? Force.fromNewtons(maxForceN) : null;
					Force minForce = hasExtremeForceMagnitudes ? Force.fromNewtons(minForceN) : null;
					Torque maxTorque = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(maxTorqueNm) : null;
					Torque minTorque = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(minTorqueNm) : null;
					
					state.extremeMagnitudes = new BikeExtremeMagnitudes.Data(ti, maxAngle, minAngle, maxForce, minForce, maxTorque, minTorque);
					notifyBikeExtremeMagnitudesData(state.extremeMagnitudes);
					registerCapability(CapabilityType.BikeExtremeMagnitudes);
				}
			}
		}		
	}
	
    @Override
	protected void clearListeners() {
    	// Passes the call to the superclass before emptying this class's seven sets;
    	// onDeviceDisconnecting in the base class triggers this.
    	super.clearListeners();
    	
		deadSpotAnglesListeners.clear();
		energyListeners.clear();
		extremeMagnitudesListeners.clear();
		powerListeners.clear();
		torqueListeners.clear();
		pedalPowerBalanceListeners.clear();
		pedalPowerContributionListeners.clear();
	}
	
	/**
	 * The lock object and value holder for updateFromPacket and all getters; no field is read or
	 * written outside a block that synchronizes on it.
	 */
	private static class BikeState {
		CodedValueAccumulator accumulator;
		BikePower.Data power;
		BikeDeadSpotAngles.Data deadSpotAngles;
		BikeExtremeMagnitudes.Data extremeMagnitudes;
		BikeEnergy.Data energy;
		BikeTorque.Data torque;
		BikePedalPowerBalance.Data pedalPowerBalance;
		BikePedalPowerContribution.Data pedalPowerContribution;
	}

}

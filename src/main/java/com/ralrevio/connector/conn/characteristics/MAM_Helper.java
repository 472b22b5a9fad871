/*
 * Turns running-motion packets into per-interval run motion figures and, when a speed source is
 * set, a smoothness score. MAM packets for running that carry motion count and jerk data are
 * repacked as TXMAC packets, so both packet kinds go through processTxmacPacket. That method
 * differences each packet's wrapping cumulative counters against the previous packet and divides
 * by the step count. Results are kept in a MamState guarded by its own monitor, posted to
 * listeners through mCallbackHandler, then fed to processSmoothness. The first packet after
 * construction or resetRunMotionData only seeds the baseline, and the speed source is either
 * supplied by the caller or a GpsConnector started here.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {
	
	private static final Logger LOG = new Logger(MAM_Helper.class);
	
	private final Context context;
	
	/**
	 * Holds the baseline packet, derived data and speed-provider settings; every read and write of
	 * its fields happens while holding this object's monitor.
	 */
	private final MamState state;
	
	/**
	 * Copy-on-write sets, so listeners can be added or removed while a posted runnable is
	 * iterating them.
	 */
	private final CopyOnWriteArraySet<RunMotion.Listener> runMotionListeners;

	private final CopyOnWriteArraySet<RunSmoothness.Listener> runSmoothnessListeners;

	public MAM_Helper(Context context, CharacteristicHelper.Observer cpObserver) {
		super(cpObserver);
		this.context = context;
		this.state = new MamState();
		this.runMotionListeners = new CopyOnWriteArraySet<RunMotion.Listener>();
		this.runSmoothnessListeners = new CopyOnWriteArraySet<RunSmoothness.Listener>();
	}

	@Override
	public void addListener(RunMotion.Listener listener) {
		runMotionListeners.add(listener);
	}
	
	@Override
	public void addListener(RunSmoothness.Listener listener) {
		runSmoothnessListeners.add(listener);
	}

	@Override
	public void disableSmoothness() {
		LOG.i("disableSmoothness");
		stopInternalGps();
		synchronized (state) {
			state.speedProvider = null;
			state.usingInternalGps = false;
		}
	}

	@Override
	public void enableSmoothness() {
		// An internal GPS that is already running is kept rather than restarted; with no provider
		// or a custom one, this delegates with null, which replaces it with a new GpsConnector.
		synchronized (state) {
			if (state.speedProvider != null && state.usingInternalGps) {
				LOG.i("enableSmoothness internal gpsSpeedProvider already setup");
				return; // internal gps already setup
			}
			enableSmoothness(null);
		}
	}

	@Override
	public void enableSmoothness(SpeedProvider speedProvider) {
		LOG.i("enableSmoothness", speedProvider != null ? "custom" : "internal");
		synchronized (state) {
			// A GpsConnector started earlier is stopped before its reference is overwritten, or it
			// would keep running with nothing able to stop it; the nested lock on state is
			// reentrant.
			stopInternalGps();
	
			final boolean usingInternalGps;
			final SpeedProvider newSpeedProvider;
			
			// Null selects the device GPS, started here; usingInternalGps records that this class
			// owns it and must stop it later.
			if (speedProvider == null) {
				GpsConnector gpsConnector = new GpsConnector(context);
				gpsConnector.start();
				newSpeedProvider = gpsConnector;
				usingInternalGps = true;
			} else {
				newSpeedProvider = speedProvider;
				usingInternalGps = false;
			}
			
			state.speedProvider = newSpeedProvider;
			state.usingInternalGps = usingInternalGps;
		}
	}

	@Override
	public RunMotion.Data getRunMotionData() {
		synchronized (state) {
			return state.runMotionData;
		}
	}
	
	@Override
	public RunSmoothness.Data getRunSmoothnessData() {
		synchronized (state) {
			return state.runSmoothnessData;
		}
	}
	
	@Override
	public boolean isSmoothnessEnables() {
		synchronized (state) {
			return state.speedProvider != null;
		}
	}

	@Override
	public void processPacket(Packet p) {
		final Packet.Type type = p.getType();
		switch (type) {
		case TXMAC_Packet:
			processTxmacPacket((TXMAC_Packet) p);
			break;
		case MAM_Packet:
			processMamPacket((MAM_Packet) p);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void removeListener(RunMotion.Listener listener) {
		runMotionListeners.remove(listener);
	}
	
	@Override
	public void removeListener(RunSmoothness.Listener listener) {
		runSmoothnessListeners.remove(listener);
	}
	
	@Override
	public void resetRunMotionData() {
		// Clearing lastTxmacPacket makes the next packet reseed the baseline and create a new
		// timestamp, so no delta spans the reset; the step total restarts at 0 and
		// runSmoothnessData is kept.
		synchronized (state) {
			state.motionCountTotal = 0;
			state.timestamp = null;
			state.lastTxmacPacket = null;
			state.runMotionData = null;
		}
		
		if (runMotionListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunMotion.Listener listener : runMotionListeners) {
					listener.onRunMotionDataReset();
				}
			}
		});
	}
	
	private void notifyRunMotionData(final RunMotion.Data tickrMotionData) {
		LOG.d("notifyRunMotionData", tickrMotionData);
		
		if (runMotionListeners.isEmpty()) return;
		// Posted to mCallbackHandler so listeners run on its thread; the data object is captured
		// at post time, so later updates do not change what is delivered.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunMotion.Listener listener : runMotionListeners) {
					listener.onRunMotionData(tickrMotionData);
				}
			}
		});
	}
	
	private void notifyRunSmoothnessData(final RunSmoothness.Data runSmoothnessData) {
		LOG.d("notifyRunSmoothnessData", runSmoothnessData);
		
		if (runSmoothnessListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSmoothness.Listener listener : runSmoothnessListeners) {
					listener.onRunSmoothnessData(runSmoothnessData);
				}
			}
		});
	}
	
	private void processMamPacket(MAM_Packet mamPacket) {
		// Packets that are not for running, or that lack motion count or jerk data, are dropped
		// without touching state.
		if (mamPacket.getActivityType() != ActivityType.RUNNING) {
			LOG.d("process_MAM_Packet not running");
			return;
		}
		
		if (!mamPacket.hasMotionCountInfo()) {
			LOG.e("process_MAM_Packet no motion count info");
			return;
		}
		
		MAM_RunningInfo mamRunningInfo = (MAM_RunningInfo) mamPacket.getActivityInfo();
		if (!mamRunningInfo.hasCumulativeJerk()) {
			LOG.e("process_MAM_Packet no jerk info");
			return;
		}
		
		final long receptionTimeMs = mamPacket.getReceptionTimeMsSinceRef();
		final int ma_x             = mamRunningInfo.getCumulativeSquaredJerkX();
		final int ma_y             = mamRunningInfo.getCumulativeSquaredJerkY();
		final int ma_z             = mamRunningInfo.getCumulativeSquaredJerkZ();
		final int motionCount      = mamPacket.getMotionCount();
		final int updateTime_1024  = mamPacket.getLastMotionEventTime();
		
		// Repacked as a TXMAC_Packet so the same delta logic serves both packet sources.
		final TXMAC_Packet txmacPacket = new TXMAC_Packet(receptionTimeMs, ma_x, ma_y, ma_z, 
				motionCount, updateTime_1024);
		
		// Optional values are copied only when present; unset fields make processTxmacPacket emit
		// null for that metric.
		if (mamRunningInfo.hasCumulativeGroundContactTimeMs()) {
			txmacPacket.setGctMs(mamRunningInfo.getCumulativeGroundContactTimeMs());
		}
		
		if (mamRunningInfo.hasCumulativeVerticalOscillation()) {
			txmacPacket.setVerticalOsc(mamRunningInfo.getCumulativeVerticalOscillationMm());
		}
		
		processTxmacPacket(txmacPacket);
	}
	
	private void processSmoothness() {
		// Runs from processTxmacPacket with the lock held; it needs motion data, a provider and a
		// speed sample, and any missing piece skips the update.
		synchronized (state) {
			if (state.runMotionData == null) {
				LOG.w("process_smoothness cannot calculate smoothness, no tickrMotionData");
				return;
			}
			
			if (state.speedProvider == null) return; // smoothness disabled
			
			final SpeedProvider.Data speedData = state.speedProvider.getSpeedData();
			if (speedData == null) {
				LOG.w("process_smoothness cannot calculate smoothness, no speedData");
				return;
			}
			
			final TimePeriod delta = TimePeriod.between(state.runMotionData.getTime(), speedData.getTime());
			
			// For example, motion data at 20 s and a speed sample at 5 s give 15000 ms, so no
			// score is computed.
			if (delta.asMilliseconds() > 10000) {
				LOG.w("process_smoothness cannot calculate smoothness, tickrMotionData & speedData are too far apart. tickr=", state.runMotionData.getTime(), "gps=", speedData.getTime(), "delta=", delta);
				return;
			}
			
			final double motionPowerX = state.runMotionData.getMotionPowerX();
			final double motionPowerY = state.runMotionData.getMotionPowerY();
			final double motionPowerZ = state.runMotionData.getMotionPowerZ();
			
			final double speed = speedData.getSpeed().asMetersPerSecond();
			
			final double smoothness = SmoothnessGauge.calculateSmoothnessFromMotionJerkX(motionPowerX, motionPowerY, motionPowerZ, speed);
			
			// A NaN score is discarded, leaving the previous runSmoothnessData in place.
			if (!Double.isNaN(smoothness)) {
				state.runSmoothnessData = new RunSmoothness.Data(state.runMotionData.getTime(), smoothness, SmoothnessGauge.colorForScore(smoothness));
				notifyRunSmoothnessData(state.runSmoothnessData);
			}
		}
	}

	private void processTxmacPacket(TXMAC_Packet txmacPacket) {
		synchronized (state) {
			// The first packet only becomes the baseline and creates the timestamp; no data is
			// produced and no capability is registered until the second packet.
			if (state.lastTxmacPacket == null) {
				// First time
				state.lastTxmacPacket = txmacPacket;
				
				state.timestamp = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
				
				return;
			}
			
			final long newReceptionTime = txmacPacket.getReceptionTimeMsSinceRef();
			
			final TimeInstant prevTime = TimeInstant.fromMillisecondsSinceRef(newReceptionTime);

			// deltaTimeSecs is how far the device clock advanced across this update, e.g. 1500 ms
			// gives 1.5 s.
			final long prev_clock_ms = state.timestamp.getCurrentDeviceTimeMs();
			state.timestamp.updateTimestampMurraySpecialEdition(txmacPacket.getMotionCountUpdateTime1024(), newReceptionTime);
			
			final double deltaTimeSecs = (state.timestamp.getCurrentDeviceTimeMs() - prev_clock_ms) / 1000.0;
			
			final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(state.timestamp.getCurrentDeviceTimeMs());
			
			// The counters wrap at 8 bits (steps), 24 bits (jerk) and 16 bits (ground contact,
			// oscillation); masking the difference gives the forward count across a wrap, e.g.
			// diffMod8(3, 250) = (3 - 250) & 0xff = 9.
			final int deltaMC      = diffMod8(txmacPacket.getMotionCount(),   state.lastTxmacPacket.getMotionCount());
			final int mamDiff_ma_x = diffMod24(txmacPacket.getMa_x(),   state.lastTxmacPacket.getMa_x());
			final int mamDiff_ma_y = diffMod24(txmacPacket.getMa_y(),   state.lastTxmacPacket.getMa_y());
			final int mamDiff_ma_z = diffMod24(txmacPacket.getMa_z(),   state.lastTxmacPacket.getMa_z());

			state.motionCountTotal += deltaMC;
			
			// For example, 9 steps in 1.5 s give 60 * 9 / 1.5 = 360 per minute; zero or negative
			// elapsed time yields 0 instead of a division.
			final double motionEventsPerMin = deltaTimeSecs > 0 ? 60.0 * deltaMC / deltaTimeSecs : 0;
			final Rate motionFrequency = Rate.fromEventsPerMinute(motionEventsPerMin);
			
			final double avg_ax;
			final double avg_ay;
			final double avg_az;
			
			// Per-step averages of the jerk sums; -1 marks an interval with no steps.
			if (deltaMC > 0) {
				avg_ax = 1.0 * mamDiff_ma_x / deltaMC;
				avg_ay = 1.0 * mamDiff_ma_y / deltaMC;
				avg_az = 1.0 * mamDiff_ma_z / deltaMC;
			} else {
				avg_ax = -1;
				avg_ay = -1;
				avg_az = -1;
			}
			
			final TimePeriod groundContactTime;
			// Both packets must carry ground contact time and at least one step must have
			// occurred; e.g. 2700 ms over 9 steps gives 300 ms, and the cast truncates fractions.
			if (deltaMC > 0 && txmacPacket.hasGct() && state.lastTxmacPacket.hasGct()) {
				final long deltaGctMs = diffMod16(txmacPacket.getGctMs(), state.lastTxmacPacket.getGctMs());
				groundContactTime = TimePeriod.fromMilliseconds((long) (deltaGctMs / (double) deltaMC));
			} else {
				groundContactTime = null;
			}
			
			final Distance verticalOscillation;
			if (deltaMC > 0 && txmacPacket.hasVerticalOsc() && state.lastTxmacPacket.hasVerticalOsc()) {
				final int deltaVertOsc = diffMod16(txmacPacket.getVerticalOsc(), state.lastTxmacPacket.getVerticalOsc());
				verticalOscillation = Distance.fromMillimeters(deltaVertOsc / (double) deltaMC);
			} else {
				verticalOscillation = null;
			}
			
			state.runMotionData = new RunMotion.Data(prevTime, time, state.motionCountTotal, motionFrequency, avg_ax, avg_ay, avg_az, groundContactTime, verticalOscillation);
			
			// Next deltas are taken against this packet
			state.lastTxmacPacket = txmacPacket;
			
			// Both capabilities are registered on every computed record, even when no speed
			// provider is set.
			registerCapability(Capability.CapabilityType.RunMotion);
			registerCapability(Capability.CapabilityType.RunSmoothness);
			
			notifyRunMotionData(state.runMotionData);
			
			// Smoothness is recomputed after each motion record, using the record just stored.
			processSmoothness();
		}
	}
	
	private void stopInternalGps() {
		// Only a GpsConnector created by enableSmoothness(null) is stopped; a custom provider is
		// left alone, and the reference is not cleared here.
		synchronized (state) {
			if (state.speedProvider != null && state.usingInternalGps) {
				((GpsConnector) state.speedProvider).stop();
			}
		}
	}
	
	@Override
	protected void clearListeners() {
		runMotionListeners.clear();
		runSmoothnessListeners.clear();
		// After stopping the internal GPS its reference is dropped; a custom provider stays set.
		synchronized (state) {
			stopInternalGps();
			if (state.usingInternalGps) {
				state.speedProvider = null;
				state.usingInternalGps = false;
			}
		}
	}
	
	private static int diffMod16(int newValue, int oldValue) {
		return (newValue - oldValue) & 0xffff;
	}
	
	private static int diffMod24(int newValue, int oldValue) {
		return (newValue - oldValue) & 0xffffff;
	}
	
	private static int diffMod8(int newValue, int oldValue) {
		return (newValue - oldValue) & 0xff;
	}
	
	/**
	 * Per-helper mutable state, accessed only under its own monitor.
	 */
	private final class MamState {
		
		int motionCountTotal;
		
		WFTimestamp3 timestamp;
		
		TXMAC_Packet lastTxmacPacket;
		
		RunMotion.Data runMotionData;
		
		RunSmoothness.Data runSmoothnessData;
		
		SpeedProvider speedProvider;
		
		boolean usingInternalGps;
		
	}
	
}

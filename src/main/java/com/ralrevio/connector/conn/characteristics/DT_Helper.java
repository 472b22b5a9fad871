/*
 * Counts device tap events from two kinds of packet and reports them as running totals.
 * processPacket takes a tap counter from a TXMAC or MAM packet and records both as DOUBLE taps.
 * recordTap feeds the counter into a per-type accumulator held in state8 under its lock. The first
 * value for a type only seeds the accumulator and registers the capability; each later value the
 * accumulator accepts produces a Data snapshot that is stored and posted to listeners.
 * resetDeviceTapData clears one type's total and stored snapshot and then tells listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DT_Helper extends CharacteristicHelper implements DeviceTap {
	
	private final static Logger logger = new Logger(DT_Helper.class);

	private static class DeviceTapState {
		
		/**
		 * Holds the last snapshot for each tap type; getDeviceTapData returns null for a type
		 * until a second counter value has been accepted, and again after a reset.
		 */
		final Map<TapType, DeviceTap.Data> tapDataByType = new HashMap<DeviceTap.TapType, DeviceTap.Data>();
		final Map<TapType, CodedValueAccumulator> accumulatorsByType = new HashMap<DeviceTap.TapType, CodedValueAccumulator>();
		
	}
	
	private final CopyOnWriteArraySet<Listener> deviceTapListeners = new CopyOnWriteArraySet<DeviceTap.Listener>();
	
	private final DeviceTapState state8 = new DeviceTapState();

	public DT_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		deviceTapListeners.add(listener);
	}

	@Override
	public DeviceTap.Data getDeviceTapData(TapType tapType) {
		synchronized (state8) {
			return state8.tapDataByType.get(tapType);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case TXMAC_Packet:
			TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
			if (txmacPacket.hasTapCount()) {
				recordTap(TapType.DOUBLE, txmacPacket.getTapCount(), txmacPacket.getReceptionTimeMsSinceRef());
			}
			break;
		case MAM_Packet:
			MAM_Packet mamPacket = (MAM_Packet) packet;
			if (mamPacket.hasTapDetectEventCounter()) {
				recordTap(TapType.DOUBLE, mamPacket.getTapDetectEventCounter(), mamPacket.getReceptionTimeMsSinceRef());
			}
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		deviceTapListeners.remove(listener);
	}

	@Override
	public void resetDeviceTapData(final TapType tapType) {
		logger.i("resetDeviceTapData", tapType);
		synchronized (state8) {
			CodedValueAccumulator accumulator = state8.accumulatorsByType.get(tapType);
			if (accumulator != null) {
				accumulator.reset();
				state8.tapDataByType.remove(tapType);
			} else {
				logger.w("resetDeviceTapData", tapType, "accumulator not found");
			}
		}

		if (deviceTapListeners.isEmpty()) {
			return;
		}

		// Listeners are told about the reset even when no accumulator existed for the type,
		// because the post also follows the warning branch.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : deviceTapListeners) {
					listener.onDeviceTapDataReset(tapType);
				}
			}
		});
	}

	private void notifyDeviceTapData(final DeviceTap.Data data) {
		logger.d("notifyDeviceTapData", data);

		if (deviceTapListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : deviceTapListeners) {
					listener.onDeviceTapData(data);
				}
			}
		});
	}

	private void recordTap(TapType tapType, long value, long receptionTimeMsSinceRef) {
		synchronized (state8) {
			CodedValueAccumulator accumulator = state8.accumulatorsByType.get(tapType);
			if (accumulator == null) {
				// First value: no Data is built or sent, so listeners hear nothing until the
				// counter is seen a second time.
				accumulator = new CodedValueAccumulator(value, receptionTimeMsSinceRef, 255);
				state8.accumulatorsByType.put(tapType, accumulator);
				registerCapability(Capability.CapabilityType.DeviceTap);
			} else {
				// A Data snapshot is created only when registerValue returns true; otherwise the
				// stored snapshot and the listeners are left untouched.
				if (accumulator.registerValue(value, receptionTimeMsSinceRef)) {
					DeviceTap.Data data = new DeviceTap.Data(TimeInstant.fromMillisecondsSinceRef(receptionTimeMsSinceRef), tapType,
							accumulator.getAccumulatedValue());
					state8.tapDataByType.put(tapType, data);
					notifyDeviceTapData(data);
				}
			}
		}

	}

	@Override
	protected void clearListeners() {
		deviceTapListeners.clear();
	}

}

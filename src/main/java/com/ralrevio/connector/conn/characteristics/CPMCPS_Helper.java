/*
 * Drives a cycling power meter's control point for crank length and manual zero calibration. Each
 * send method writes an encoded request through executeWriteCommand, together with the packet type
 * of the matching response. processPacket then receives those responses, updates the shared
 * CrankState under its lock and posts the outcome to listeners on the callback handler. A set
 * request only stages the requested length; the cached length changes only when a successful set
 * response arrives.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_StartSensorOffsetPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements CyclePowerMeterControl {

	private static final Logger logger = new Logger(CPMCPS_Helper.class);

	/**
	 * A copy-on-write set, so posted callbacks can iterate while listeners change; duplicate
	 * registrations are ignored.
	 */
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<CyclePowerMeterControl.Listener>();

	/**
	 * Guards and holds every cached value; send and process paths both lock on it.
	 */
	private final CrankState state3 = new CrankState();

	public CPMCPS_Helper(ControlPointHelper.Observer observer,
			BTLECharacteristic controlPointCharacteristic) {
		super(observer, controlPointCharacteristic);
		registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#getCrankLength()
	 */
	@Override
	public int getCrankLength() {
		synchronized (state3) {
			// Returns 0, the int default, until a successful get or set response has been handled.
			return state3.crankLength;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#getLastManualZeroCalibrationResult()
	 */
	@Override
	public ManualZeroCalibrationResult getLastManualZeroCalibrationResult() {
		synchronized (state3) {
			// Returns null until a successful manual zero response arrives.
			return state3.manualZeroResult;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.conn.characteristics.ControlPointHelper#processPacket(com.ralrevio.connector.packets.Packet)
	 */
	@Override
	public void processPacket(Packet packet) {
		// The whole dispatch runs under the lock, so committing the pending length cannot
		// interleave with sendSetCrankLength storing a new one.
		synchronized (state3) {
			switch (packet.getType()) {
			case CPMCPSR_GetCrankLengthPacket: {
				CPMCPSR_GetCrankLengthPacket grsp = (CPMCPSR_GetCrankLengthPacket) packet;
				if (grsp.success()) {
					// Example: a successful response reporting 172 sets crankLength to 172, and
					// listeners receive (true, 172).
					state3.crankLength = grsp.getCrankLengthMm();
					notifyGetCrankLengthResult(true, state3.crankLength);
				} else {
					// On failure, listeners get -1 and the cached length is left unchanged.
					notifyGetCrankLengthResult(false, -1);
				}
				break;
			}
			case CPMCPSR_SetCrankLengthPacket: {
				CPMCPSR_SetCrankLengthPacket srsp = (CPMCPSR_SetCrankLengthPacket) packet;
				if (srsp.success()) {
					// Commits the value staged by the latest sendSetCrankLength. After two set
					// calls that both come before a response, the second length is the one
					// committed.
					state3.crankLength = state3.pendingCrankLength;
					notifySetCrankLengthResult(true, state3.crankLength);
				} else {
					notifySetCrankLengthResult(false, -1);
				}
				break;
			}
			case CPMCPSR_StartSensorOffsetPacket: {
				CPMCPSR_StartSensorOffsetPacket zrsp = (CPMCPSR_StartSensorOffsetPacket) packet;
				if (zrsp.success()) {
					// The response packet itself is kept as the calibration result.
					state3.manualZeroResult = zrsp;
					notifyManualZeroCalibrationResult(true, zrsp);
				} else {
					// A failure keeps any earlier successful result.
					notifyManualZeroCalibrationResult(false, null);	
				}
				break;
			}
			default:
				break;
			}			
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#removeListener(com.ralrevio.connector.capabilities.CyclePowerMeterControl.Listener)
	 */
	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#sendGetCrankLength()
	 */
	@Override
	public void sendGetCrankLength() {
		logger.d("sendGetCrankLength");
		executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(), Packet.Type.CPMCPSR_GetCrankLengthPacket);
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#sendSetCrankLength(int)
	 */
	@Override
	public void sendSetCrankLength(int length) {
		logger.d("sendSetCrankLength", length);
		synchronized (state3) {
			// Staged before the write is issued, so the value is in place by the time the matching
			// response is processed.
			state3.pendingCrankLength = length;
		}
		executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(length), Packet.Type.CPMCPSR_SetCrankLengthPacket);
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.capabilities.CyclePowerMeterControl#sendStartManualZeroConfiguration()
	 */
	@Override
	public void sendStartManualZeroConfiguration() {
		logger.d("sendStartManualZeroConfiguration");
		executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(), Packet.Type.CPMCPSR_StartSensorOffsetPacket);
	}
	
	private void notifyGetCrankLengthResult(final boolean success, final int lengthMm) {
		logger.i("notifyGetCrankLengthResult", success, lengthMm);
		// Returns without posting when nobody listens. The cached state was already updated by the
		// caller.
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetCrankLengthResponse(success, lengthMm);
				}	
			}
		});
	}

	private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult result) {
		logger.i("notifyManualZeroCalibrationResult", success, result);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			// Iterates the listener set as it is when the handler runs, not as it was when the
			// result was posted.
			public void run() {
				for (Listener listener : listeners) {
					listener.onManualZeroCalibrationResult(success, result);
				}	
			}
		});
	}

	private void notifySetCrankLengthResult(final boolean success, final int newLengthMm) {
		logger.i("notifySetCrankLengthResult", success, newLengthMm);
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetCrankLengthResponse(success, newLengthMm);
				}	
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.ralrevio.connector.conn.characteristics.CharacteristicHelper#clearListeners()
	 */
	@Override
	protected void clearListeners() {
		// Empties the set in place; later notify calls then return early.
		listeners.clear();
	}

	private static class CrankState {
		//Current value
		public int crankLength;
		//Cache what the most recent sendSetCrankLength call sent
		public int pendingCrankLength;
		//Only populated after a successful manual zero response is received
		public CPMCPSR_StartSensorOffsetPacket manualZeroResult;
	}


}

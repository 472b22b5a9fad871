/*
 * Turns HRM packets into Heartrate.Data. Each plausible heart rate is fed, with its reception
 * time, into an Integrator that tracks the current rate, average rate, accumulated beats and
 * elapsed time. The resulting snapshot is stored and posted to listeners on the callback handler.
 * The first accepted reading creates the integrator and registers the Heartrate capability;
 * resetHeartrateData restarts integration and tells listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The HRM characteristic helper
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {

	private static final Logger logger = new Logger(HRM_Helper.class);

	private static class HeartrateState {

		Heartrate.Data data;

		/**
		 * Created by the first valid reading; null before that.
		 */
		Integrator integrator;

	}

	private final HeartrateState state = new HeartrateState();

	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	public HRM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}

	//
	// Heartrate
	//

	@Override
	public void resetHeartrateData() {

		synchronized (state) {
			// Reset keeps the last rate and time, so the next reading integrates from that point.
			state.integrator.reset();
		}

		if (listeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onHeartrateDataReset();
				}
			}
		});
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public Heartrate.Data getHeartrateData() {
		synchronized (state) {
			return state.data;
		}
	}

	//
	// CharacteristicHelper
	//

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.HRM_Packet)) {
			HRM_Packet hrmPacket = (HRM_Packet) packet;
			updateHeartrate(hrmPacket);
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	//
	// Private API
	//

	private void updateHeartrate(HRM_Packet hrmPacket) {

		synchronized (state) {
			int heartrate = hrmPacket.getHeartrate();

			// Only 1 to 229 inclusive are accepted; 0 or 230 is logged and dropped, leaving data
			// and the integrator unchanged.
			if ((heartrate > 0) && (heartrate < 230)) {
				long rcvdTimeMs = hrmPacket.getReceptionTimeMsSinceRef();
				TimeInstant rcvdTime = TimeInstant.fromMillisecondsSinceRef(rcvdTimeMs);

				if (state.integrator == null) {
					// The first reading only seeds the integrator with zero accumulated events, so
					// the reported average equals this rate.
					state.integrator = new Integrator(Integrator.RateType.PER_MINUTE, heartrate, rcvdTimeMs);
					registerCapability(Capability.CapabilityType.Heartrate); // first time heartrate used.
				} else {
					state.integrator.registerRate(heartrate, hrmPacket.getReceptionTimeMsSinceRef());
				}

				// The integrator is PER_MINUTE, so its rates are already in beats per minute, as
				// fromEventsPerMinute expects.
				Rate currentRate = Rate.fromEventsPerMinute(state.integrator.getLastRate());
				Rate averageRate = Rate.fromEventsPerMinute(state.integrator.getAvgRate());
				double accumulatedEvents = state.integrator.getAccumulatedEvents();
				// The period runs from the first reading, or the last reset, up to this reading.
				TimePeriod period = TimePeriod.fromMilliseconds(state.integrator.getAccumulationTimeMs());

				state.data = new Heartrate.Data(rcvdTime, currentRate, averageRate, accumulatedEvents, period);
				notifyHeartrateData(state.data);
			} else {
				logger.w("process_HRM_Packet ignoring heartrate", heartrate);
			}
		}
	}

	private void notifyHeartrateData(final Heartrate.Data data) {
		logger.d("notifyHeartrateData", data);

		if (listeners.isEmpty())
			return;

		// The Data object posted is the same instance stored in state.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Heartrate.Listener listener : listeners) {
					listener.onHeartrateData(data);
				}
			}
		});
	}

}

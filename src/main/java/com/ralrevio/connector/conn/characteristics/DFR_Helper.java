/*
 * Keeps the most recent firmware revision packet and publishes it. processPacket stores each
 * FirmwareRevisionPacket under the state7 lock, registers the capability and posts the raw
 * revision string to listeners; it ignores other packet types. getCurrentFirwareRevision reads the
 * stored packet's revision number, and onDeviceNotConnected discards the packet so that the getter
 * returns null again.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareRevision;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class DFR_Helper extends CharacteristicHelper implements FirmwareRevision {
	
	private static final Logger logger = new Logger(DFR_Helper.class);

	private static class FirmwareRevisionState {
		
		FirmwareRevisionPacket firmwareRevisionPacket;
		
	}

	private final CopyOnWriteArraySet<Listener> firmwareRevisionListeners = new CopyOnWriteArraySet<FirmwareRevision.Listener>();
	
	private final FirmwareRevisionState state7 = new FirmwareRevisionState();

	public DFR_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		firmwareRevisionListeners.add(listener);
	}

	@Override
	public String getCurrentFirwareRevision() {
		synchronized (state7) {
			if (state7.firmwareRevisionPacket != null) {
				return state7.firmwareRevisionPacket.getFirmwareRevisionNumber();
			}
		}
		// Null both before any firmware packet arrives and after a disconnect.
		return null;
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case FirmwareRevisionPacket:
			synchronized (state7) {
				logger.i("processPacket", packet);
				state7.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
				registerCapability(Capability.CapabilityType.FirmwareRevision);
				// Listeners get the raw revision string, not the value that
				// getCurrentFirwareRevision returns.
				notifyFirmwareRevision(state7.firmwareRevisionPacket.getFirmwareRevisionRawString());
			}
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		firmwareRevisionListeners.remove(listener);
	}

	private void notifyFirmwareRevision(final String firmwareRevision) {
		logger.d("notifyFirmwareRevision", firmwareRevision);

		if (firmwareRevisionListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : firmwareRevisionListeners) {
					listener.onFirmwareRevision(firmwareRevision);
				}
			}
		});
	}

	@Override
	protected void clearListeners() {
		firmwareRevisionListeners.clear();
	}

	@Override
	protected void onDeviceNotConnected() {
		logger.i("onDeviceNotConnected");
		synchronized (state7) {
			state7.firmwareRevisionPacket = null;
		}
	}

}

/*
 * Handles the firmware debug stream. Enable and disable commands are written to a command
 * characteristic and switch notifications on or off on a separate notification characteristic.
 * Each FD_Packet received is stored as the latest FirmwareDebug.Data and posted to listeners on
 * the callback handler. The capability is registered on every connect, not on the first data.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.FD_Packet;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The FD (Firmware Debug) characteristic helper
 */
public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

	private static final Logger logger = new Logger("FD_Helper");

	private static class DataState {

		FirmwareDebug.Data data;

	}

	private final DataState state = new DataState();

	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	private final BTLECharacteristic commandCharacteristic;

	private final BTLECharacteristic notificationCharacteristic;

	public FD_Helper(ControlPointHelper.Observer observer, BTLECharacteristic commandCharacteristic,
			BTLECharacteristic notificationCharacteristic) {
		// Passes null as the base characteristic; every command here names commandCharacteristic
		// explicitly.
		super(observer, null);

		this.commandCharacteristic = commandCharacteristic;
		this.notificationCharacteristic = notificationCharacteristic;
	}

	//
	// FirmwareDebug
	//

	/**
	 * Send disable debug command.
	 * 
	 * @return true if the command was executed successfully.
	 */
	@Override
	public boolean sendDisableDebug() {
		logger.i("sendDisableDebug");
		byte request = FCPR_DisableDebugPacket.encodeRequest();
		boolean success = executeWriteCommand(commandCharacteristic, request, Packet.Type.FCPR_DisableDebugPacket).success();

		// Notifications are turned off whether or not the disable write succeeded.
		getCpObserver().getBlteGatt().queueSetNotification(notificationCharacteristic, false);

		return success;
	}

	/**
	 * Send enable debug command.
	 * 
	 * @return true if the command was executed successfully.
	 */
	@Override
	public boolean sendEnableDebug() {
		logger.i("sendEnableDebug");
		byte request = FCPR_EnableDebugPacket.encodeRequest();
		boolean success = executeWriteCommand(commandCharacteristic, request, Packet.Type.FCPR_EnableDebugPacket).success();

		// Notifications are turned on only after the enable command succeeds, so a failed enable
		// leaves the stream off.
		if (success) {
			getCpObserver().getBlteGatt().queueSetNotification(notificationCharacteristic, true);
		}
		return success;
	}

	@Override
	public FirmwareDebug.Data getFirmwareDebugData() {
		synchronized (state) {
			return state.data;
		}
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	//
	// CharacteristicHelper
	//

	@Override
	public void onDeviceConnected() {

		super.onDeviceConnected();

		registerCapability(Capability.CapabilityType.FirmwareDebug);
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.FD_Packet)) {
			FD_Packet fdPacket = (FD_Packet) packet;

			synchronized (state) {
				// The timestamp comes from the packet's reception time, not from when it is
				// processed.
				TimeInstant time = TimeInstant.fromMillisecondsSinceRef(fdPacket.getReceptionTimeMsSinceRef());

				state.data = new FirmwareDebug.Data(time, fdPacket.getData());

				// Called under the lock, but it only posts a Runnable; listeners run later on the
				// handler with the captured data.
				notifyListeners(state.data);
			}
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	private void notifyListeners(final FirmwareDebug.Data data) {
		if (listeners.isEmpty())
			return;

		// Listeners are read when the Runnable runs, so one added after posting still gets the
		// data; CopyOnWriteArraySet lets this iteration run while others change the set.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onFirmwareDebugData(data);
				}
			}
		});
	}

}

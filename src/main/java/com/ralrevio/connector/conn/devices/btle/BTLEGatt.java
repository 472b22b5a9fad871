/*
 * Wraps a BTLE connection around a GATT state machine and a command queue. State machine events
 * become Packets and observer callbacks, and subscriptions and reads are queued as commands. The
 * queue is enabled on connect and on service discovery. It is disabled on connecting,
 * disconnecting, disconnect and interrupt. Discovery rebuilds a map of one characteristic per type
 * and subscribes control points with indications and listed data types with notifications.
 * Exclusive mode lets one named owner narrow notifications to chosen types, tracked in a shared
 * enabled-type set that queueSetNotification consults; in debuggable builds a broadcast receiver
 * can inject test packets or block packets by class name.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLECommand.CommandType;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM.State;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal class used to manage a connection to a BTLE device on a <a href=
 * "http://developer.android.com/reference/android/bluetooth/BluetoothDevice.html#connectGatt(android.content.Context, boolean, android.bluetooth.BluetoothGattCallback)"
 * >BluetoothGatt Android android.bluetooth.BluetoothGatt</a>.
 */
public class BTLEGatt {
	/**
	 * Period of the connected poll, counted in poll ticks: RSSI is requested when pollCount % 20
	 * == 1 (ticks 1, 21, 41, ...), and info characteristics are read when pollCount equals 20.
	 */
	protected final static long READ_RSSI_PERIOD_SEC = 20;

	/**
	 * Types subscribed with indications rather than notifications when services are discovered.
	 */
	private final static List<Type> controlPointTypes = Arrays.asList(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
			Type.CYC_POWER_METER_CONTROL_POINT);

	/**
	 * Default notifying types: enabled on discovery and re-enabled when exclusive mode is
	 * released.
	 */
	private final static List<Type> notifyingTypes = Arrays.asList(Type.DATA_TRANSFER_CONTROL_POINT, Type.FIRMWARE_CONTROL_POINT,
			Type.NORDIC_DFU_CONTROL_POINT, Type.NORDIC_DFU_PACKET, Type.HEARTRATE_MEASUREMENT, Type.DISPLAY_CONTROL_POINT,
			Type.CYC_POWER_METER_MEASUREMENT, Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED, Type.CYC_SPEED_CADENCE_MEASUREMENT,
			Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE, Type.TICKRX_CONTROL_POINT, Type.RUN_SPEED_CADENCE_MEASUREMENT,
			Type.MOTION_ANALYSIS_MEASUREMENT);

	/**
	 * Types queued for a read when the connected poll reaches tick READ_RSSI_PERIOD_SEC.
	 */
	private final static List<Type> infoCharacteristicTypes = Arrays.asList(Type.BATTERY_LEVEL, Type.BATTERY_POWER_STATE,
			Type.BATTERY_LEVEL_STATE, Type.DEVICE_SERIAL_NUMBER, Type.DEVICE_FIRMWARE_REV, Type.DEVICE_MANUFACTURER_NAME,
			Type.DEVICE_MODEL_NUMBER, Type.DEVICE_HARDWARE_REV, Type.DEVICE_SOFTWARE_REV, Type.GENERAL_DEVICE_NAME);

	/**
	 * An observer for BTLEGatt events
	 */
	public interface Observer {

		/**
		 * A Packet has been received from this device.
		 * 
		 * @param packet
		 */
		public void onPacketReceived(Packet packet);

		/**
		 * A requested write has completed.
		 * 
		 * @param writeSuccessful
		 */
		public void onCharacteristicWriteComplete(WriteCommand writeCommand, boolean writeSuccessful);

		/**
		 * StateMachine/Device State is moving to connecting.
		 */
		public void onDeviceConnecting();

		/**
		 * StateMachine/Device State is connected.
		 */
		public void onDeviceConnected();

		/**
		 * Receives a copy of the characteristics keyed by type, so changes made by the observer do
		 * not reach this class's map.
		 */
		public void onDeviceServicesDiscovered(Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics);

		/**
		 * StateMachine/Device State is disconnecting.
		 */
		public void onDeviceDisconnecting();

		/**
		 * StateMachine/Device State is disconnected.
		 */
		public void onDeviceDisconnected();

		/**
		 * An error has occurred.
		 */
		public void onDeviceError(SensorConnectionError connectionError);

		/**
		 * The RSSI has been retrieved from the device.
		 * 
		 * @param rssi
		 */
		public void onReadRemoteRssi(int rssi);

	}

	/**
	 * Tagged with the device name, so log lines from different devices can be told apart.
	 */
	private final Logger log;

	private final Observer listener;

	private final BTLEGattSM stateMachine;

	/**
	 * Runs the queued read, write and descriptor commands; the state machine's completion
	 * callbacks are matched back to it through markCharacteristicCompleted and
	 * markDescriptorCompleted.
	 */
	private final BTLEGattCommandQueue commandQueue;

	/**
	 * Rebuilt in onServicesDiscovered; exclusive mode, the poll and releaseExclusiveMode iterate
	 * it.
	 */
	private final Map<Type, BTLECharacteristic> characteristics = new HashMap<>();

	/**
	 * Also the lock object guarding its own fields.
	 */
	private final ExclusiveModeState exclusiveState = new ExclusiveModeState();

	private class ExclusiveModeState {

		/**
		 * Name of the client holding exclusive mode, or null when none does; compared with equals,
		 * so names must match exactly.
		 */
		String owner = null;

		/**
		 * Types whose notification or indication has been queued as enabled; a disable for a type
		 * not in this set is skipped.
		 */
		final Set<Type> enabledTypes = new HashSet<>();

	}

	/**
	 * Create an instance of BTLEGatt for a BluetoothDevice.
	 * 
	 * @param context
	 * @param device
	 * @param listener
	 */
	public BTLEGatt(Context context, BluetoothDevice device, Observer listener) {
		this.log = new Logger(BTLEGatt.class.getSimpleName() + " " + device.getName());
		this.listener = listener;
		// stateMachineObserver and queueCallbacks are field initializers, which Java runs before
		// the constructor body, so they are already set when passed here.
		this.stateMachine = new BTLEGattSM(context, device, stateMachineObserver);

		commandQueue = new BTLEGattCommandQueue(queueCallbacks);
	}

	/**
	 * Throw away the internal cache of services and characteristics.
	 */
	public void cleanDiscovery() {
		stateMachine.requestGattRefresh();
	}

	/**
	 * Disconnect from the device.
	 */
	public void disconnect() {
		log.d("disconnect");
		// The queue is disabled before the state machine disconnects, and the test receiver is
		// removed.
		commandQueue.disable();
		stateMachine.disconnect2();
		setTestBroadcastListener(false);
	}

	/**
	 * Only asks the queue to run its next command; the subscription helpers, discovery and the
	 * poll call this after queueing.
	 */
	public void executeCurrentCommandAndCheckNext() {
		commandQueue.executeNext();
	}

	public BluetoothDevice getBluetoothDevice() {
		return stateMachine.getDevice();
	}

	/**
	 * Get a summary of the command queue for diagnostics.
	 * 
	 * @return a list describing the commands currently in the queue
	 */
	public String[] getQueueSummary() {
		return commandQueue.describeQueue();
	}

	/**
	 * Get the state of the Gatt.
	 * 
	 * @return the state of the internal StateMachine.
	 */
	public State getState() {
		return stateMachine.getState();
	}

	/**
	 * Interupt/abort any ongoing connection/reconnection attempts.
	 */
	public void interupt() {
		log.i("interupt");
		// Like disconnect, this disables the queue first, but it leaves the test receiver as it
		// is.
		commandQueue.disable();
		stateMachine.interrupt();
	}

	/**
	 * Interupt/abort any ongoing connection/reconnection attempts using a specific reason code.
	 * 
	 * @param reason
	 */
	public void interupt(int reason) {
		log.i("interupt");
		commandQueue.disable();
		stateMachine.interrupt(reason);
	}

	/**
	 * Check if the internal StateMachine thinks we are connected.
	 * 
	 * @return TRUE if indication is connected
	 */
	public boolean isConnected() {
		return stateMachine.isConnectedDiscovered();
	}

	/**
	 * Queue a command to run on the queue.
	 * 
	 * @param command
	 * @return the result of queuing the command
	 */
	public BTLEQueueResult queueCommand(BTLECommand command) {
		// Only queues; execution starts when executeCurrentCommandAndCheckNext is called.
		return commandQueue.queueCommand(command);
	}

	/**
	 * Release exclusive mode if it is owned by #{owner}, will restore the default notifying characteristics.
	 * 
	 * @param owner
	 * @return TRUE if successfully, otherwise FALSE.
	 */
	public boolean releaseExclusiveMode(String owner) {
		// The ownership check and release happen under the lock; the subscription changes below
		// run outside it.
		synchronized (exclusiveState) {
			// A null owner or a different name is rejected: releasing "A" while "B" holds it
			// returns false and changes nothing.
			if (exclusiveState.owner == null || !exclusiveState.owner.equals(owner)) {
				GoogleAnalytics.error(getContext(), BTLEGatt.class, "releaseExclusiveMode", "Invalid client: existing", exclusiveState.owner,
						", requesting", owner);
				return false;
			}
			log.i("releaseExclusiveMode", owner);
			exclusiveState.owner = null;
		}

		// First pass queues disables for every non-default characteristic that supports
		// notification. Disables for types never enabled are skipped inside queueSetNotification.
		for (BTLECharacteristic characteristic : characteristics.values()) {
			if (!notifyingTypes.contains(characteristic.getType())) {
				if (characteristic.supportsNotification()) {
					log.v("releaseExclusiveMode", characteristic, "DISABLE");
					queueSetNotification(characteristic, false);
				}
			}
		}

		// Second pass re-enables the defaults, so their enable commands are queued after the
		// disables.
		for (BTLECharacteristic characteristic : characteristics.values()) {
			if (notifyingTypes.contains(characteristic.getType())) {
				if (characteristic.supportsNotification()) {
					log.v("releaseExclusiveMode", characteristic, "ENABLE");
					queueSetNotification(characteristic, true);
				} else {
					log.e("releaseExclusiveMode characteristic dosn't support notification", characteristic);
				}
			}
		}

		return true;
	}

	/**
	 * Request exclusive mode for a specific client.
	 * <p>
	 * Ensures the specified characteristic types are the only ones will be notifying. Any other characteristics currently enabled for
	 * notification are disabled.
	 * 
	 * @param owner
	 * @param types
	 * @return TRUE if successfully, otherwise FALSE.
	 */
	public boolean requestExclusiveMode(String owner, Type... types) {
		synchronized (exclusiveState) {
			// Claiming twice with the same name returns true without requeueing anything; a second
			// name fails while the first holds it.
			if (exclusiveState.owner != null) {
				if (exclusiveState.owner.equals(owner)) {
					log.w("requestExclusiveMode", owner, "already exclusive");
					return true;
				} else {
					log.e("requestExclusiveMode cannot enter", owner, "busy with", exclusiveState.owner);
					return false;
				}
			} else {
				log.i("requestExclusiveMode", owner);
				exclusiveState.owner = owner;
			}
		}

		// Unlisted types are disabled first, then listed types enabled; a listed type without
		// notification support is only logged, and true is still returned.
		List<Type> list = Arrays.asList(types);

		for (BTLECharacteristic characteristic : characteristics.values()) {
			if (!list.contains(characteristic.getType())) {
				if (characteristic.supportsNotification()) {
					log.v("requestExclusiveMode", characteristic, "DISABLE");
					queueSetNotification(characteristic, false);
				}
			}
		}

		for (BTLECharacteristic characteristic : characteristics.values()) {
			if (list.contains(characteristic.getType())) {
				if (characteristic.supportsNotification()) {
					log.v("requestExclusiveMode", characteristic, "ENABLE");
					queueSetNotification(characteristic, true);
				} else {
					log.e("requestExclusiveMode characteristic dosn't support notification", characteristic);
				}
			}
		}

		return true;
	}

	/**
	 * Provide the ability to limit connection recovery time.
	 * 
	 * @param recoveryTime
	 */
	public void setRecoveryTime(int recoveryTime) {
		stateMachine.setRecoveryTime(recoveryTime);
	}

	private void setTestBroadcastListener(boolean enable) {
		log.d("connectTestBroadcastListener", enable);

		// The receiver is registered only when enabling in a debuggable app; every other call,
		// including enable on a non-debuggable build, tries to unregister.
		if (enable && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { // IGNORE TEST STUFF
			IntentFilter filter = new IntentFilter();
			TestPacketMaker.populateFilter(filter);
			filter.addAction("BTLE_TEST_BLOCK_DEVICE_PACKETS");
			getContext().registerReceiver(testBlockReceiver, filter);
		} else {
			try {
				// unregisterReceiver throws when the receiver was never registered, such as a
				// disconnect before any connect; the exception is ignored.
				getContext().unregisterReceiver(testBlockReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null means nothing is blocked; an all-whitespace value from the test intent is turned into
	 * null.
	 */
	private String blockedPackets;

	private final BroadcastReceiver testBlockReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String btAddress = intent.getStringExtra("btAddress");

			log.i("onReceive", action, btAddress);

			BluetoothGatt gatt = getGatt();
			// Intents for other devices are ignored: the btAddress extra must equal this GATT's
			// device address.
			if (gatt != null && gatt.getDevice().getAddress().equals(btAddress)) {

				// If the intent yields a packet, it is delivered as if it came from the device;
				// otherwise only the block action changes blockedPackets.
				Packet packet = TestPacketMaker.createPacketFromIntent(intent);

				if (packet != null) {
					listener.onPacketReceived(packet);
				} else {
					if (action.equals("BTLE_TEST_BLOCK_DEVICE_PACKETS")) {
						blockedPackets = intent.getStringExtra("blockedPackets");
						if (blockedPackets != null && blockedPackets.trim().isEmpty()) {
							blockedPackets = null;
						}
						log.i("onReceive blocked packets", blockedPackets);
					}
				}
			}
		}

	};

	private final BTLEGattCommandQueue.GattHost queueCallbacks = new BTLEGattCommandQueue.GattHost() {

		@Override
		public BluetoothGatt getGatt() {
			return BTLEGatt.this.getGatt();
		}

		@Override
		public void onError(SensorConnectionError error) {
			log.d("onDeviceError", error);
			listener.onDeviceError(error);
		}

	};

	private final BTLEGattSM.Observer stateMachineObserver = new BTLEGattSM.Observer() {

		@Override
		public void onCharacteristicChanged(BTLECharacteristic characteristic) {
			// Packet.create returns null when it cannot build a packet from the characteristic;
			// that case is only logged.
			Packet packet = Packet.create(characteristic);

			if (packet != null) {
				if (!packetIsTestBlocked(packet)) {
					log.v("Packet.create", characteristic.getType(), packet, characteristic.getValueHumanReadable());
					listener.onPacketReceived(packet);
				} else {
					log.w("Packet.create BLOCKED", characteristic.getType(), packet, characteristic.getValueHumanReadable());
				}
			} else {
				log.e("Packet.create FAILED", characteristic.getType());
			}
		}

		@Override
		public void onCharacteristicRead(BTLECharacteristic characteristic, boolean readSuccessful) {
			// The read is marked complete in the queue before success is checked; only successful
			// reads produce packets.
			commandQueue.markCharacteristicCompleted(characteristic, CommandType.READ);

			if (readSuccessful) {
				Packet packet = Packet.create(characteristic);

				if (packet != null) {
					if (!packetIsTestBlocked(packet)) {
						log.v("Packet.create", characteristic.getType(), packet, characteristic.getValueHumanReadable());
						listener.onPacketReceived(packet);
					} else {
						log.w("Packet.create BLOCKED", characteristic.getType(), packet, characteristic.getValueHumanReadable());
					}
				} else {
					log.e("Packet.create FAILED", characteristic.getType());
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BTLECharacteristic characteristic, boolean writeSuccessful) {
			// The queue returns the command it completed; only a WRITE command is cast to
			// WriteCommand and reported with its success flag.
			BTLECommand command = commandQueue.markCharacteristicCompleted(characteristic, CommandType.WRITE);

			if (command != null) {
				if (command.getCommandType() == CommandType.WRITE) {
					final WriteCommand writeCommand = (WriteCommand) command;
					listener.onCharacteristicWriteComplete(writeCommand, writeSuccessful);
				}
			}
		}

		@Override
		public void onConnectedPoll(long pollCount) {
			// Equality, not modulo: the info reads are queued when pollCount is exactly 20, not at
			// 40 or 60.
			if (pollCount == READ_RSSI_PERIOD_SEC * 1) {
				log.v("onConnectedPoll", pollCount, "queue auto read commands");

				for (BTLECharacteristic characteristic : characteristics.values()) {
					Type type = characteristic.getType();
					if (infoCharacteristicTypes.contains(type)) {
						queueCommand(characteristic.createRead());
					}
				}

				executeCurrentCommandAndCheckNext();
			}

			// Fires at ticks 1, 21, 41 and so on, since 21 % 20 == 1.
			if (pollCount % READ_RSSI_PERIOD_SEC == 1) {
				stateMachine.requestRssiMeasurement();
			}
		}

		@Override
		public void onDescriptorRead(BTLEDescriptor descriptor, boolean readSuccessful) {
			log.de(readSuccessful, "<< onDescriptorRead", readSuccessful ? "SUCCESS" : "FAILED", descriptor);

			// Descriptor completions are marked done whether or not they succeeded.
			commandQueue.markDescriptorCompleted(descriptor);

		}

		@Override
		public void onDescriptorWrite(BTLEDescriptor descriptor, boolean writeSuccessful) {
			log.de(writeSuccessful, "<< onDescriptorWrite", writeSuccessful ? "SUCCESS" : "FAILED", descriptor);

			commandQueue.markDescriptorCompleted(descriptor);

		}

		@Override
		public void onDeviceConnected() {
			log.d("<< onDeviceConnected");
			// The queue is enabled before the observer is told, so commands queued from
			// onDeviceConnected find it enabled.
			commandQueue.enable();
			listener.onDeviceConnected();
			setTestBroadcastListener(true);
		}

		@Override
		public void onDeviceConnecting() {
			log.d("<< onDeviceConnecting");
			// The queue is disabled and the test receiver removed here, and also when
			// disconnecting or disconnected.
			commandQueue.disable();
			listener.onDeviceConnecting();
			setTestBroadcastListener(false);
		}

		@Override
		public void onDeviceDisconnected() {
			log.d("<< onDeviceDisconnected");
			commandQueue.disable();
			listener.onDeviceDisconnected();
			setTestBroadcastListener(false);
		}

		@Override
		public void onDeviceDisconnecting() {
			log.d("<< onDeviceDisconnecting");
			commandQueue.disable();
			listener.onDeviceDisconnecting();
			setTestBroadcastListener(false);
		}

		@Override
		public void onDeviceError(SensorConnectionError connectionError) {
			log.w("<< onDeviceError", connectionError);
			listener.onDeviceError(connectionError);
		}

		@Override
		public void onReadRemoteRssi(int rssi) {
			log.d("<< onReadRemoteRssi", rssi);
			listener.onReadRemoteRssi(rssi);
		}

		@Override
		public void onServicesDiscovered(List<BTLEService> services, boolean allServicesAndCharacteristicsDiscovered) {
			log.de(allServicesAndCharacteristicsDiscovered, "<< onServicesDiscovered",
					allServicesAndCharacteristicsDiscovered ? "SUCCESS" : "FAILED", services.size());
			// Discovery enables the queue again before subscriptions are queued.
			commandQueue.enable();

			// The map is rebuilt from scratch; a duplicate type is logged, and the later
			// characteristic replaces the earlier one.
			characteristics.clear();
			for (BTLEService service : services) {
				for (BTLECharacteristic characteristic : service.getCharacteristics()) {
					Type type = characteristic.getType();
					if (characteristics.containsKey(type)) {
						log.e("onServicesDiscovered duplicate characteristic found", characteristic);
					}
					characteristics.put(type, characteristic);

					// Control point types get indications, listed data types get notifications,
					// and all other types stay unsubscribed.
					if (controlPointTypes.contains(type)) {
						queueSetIndicate(characteristic, true);
					} else if (notifyingTypes.contains(type)) {
						queueSetNotification(characteristic, true);
					}
				}
			}

			// Runs the queue after all subscriptions are queued; the observer then gets a copy of
			// the map.
			executeCurrentCommandAndCheckNext();

			listener.onDeviceServicesDiscovered(new HashMap<>(characteristics));
		}
	};

	/**
	 * Registers the characteristic for notification on the local GATT, queues the indicate command
	 * and records the type. If enabling and the characteristic is readable, it queues a read, then
	 * starts the queue. Returns false only when the GATT is null or the local registration fails.
	 * A null command is logged, but true is still returned.
	 */
	private boolean queueSetIndicate(BTLECharacteristic characteristic, boolean enable) {

		log.v("queueSetIndicate", characteristic, enable);

		BluetoothGatt gatt = getGatt();

		if (gatt == null) {
			log.e("queueSetIndicate BluetoothGatt is null");
			return false;
		}

		if (!gatt.setCharacteristicNotification(characteristic.getRawCharacteristic1(), true)) {
			log.e("queueSetIndicate setCharacteristicNotification FAILED");
			return false;
		}

		BTLECommand command = characteristic.createSetIndicate(enable);
		if (command != null) {
			commandQueue.queueCommand(command);

			synchronized (exclusiveState) {
				if (enable) {
					exclusiveState.enabledTypes.add(characteristic.getType());
				} else {
					exclusiveState.enabledTypes.remove(characteristic.getType());
				}
			}

		} else {
			log.e("queueSetIndicate createSetIndicate FAILED", characteristic);
		}

		if (enable) {
			if (characteristic.supportsRead()) {
				queueCommand(characteristic.createRead());
			}
		}

		executeCurrentCommandAndCheckNext();

		return true;
	}

	public boolean queueSetNotification(BTLECharacteristic characteristic, boolean enable) {

		synchronized (exclusiveState) {
			// A disable of a type not recorded as enabled returns true at once without queueing;
			// an enable always proceeds, even for a type already enabled.
			if (!enable && !exclusiveState.enabledTypes.contains(characteristic.getType())) {
				log.i("queueSetNotification already disabled", characteristic);
				return true;
			}
		}

		// A null command is only logged; a read may still be queued, and true is returned.
		BTLECommand command = characteristic.createSetNotification(enable);
		if (command != null) {
			log.v("queueSetNotification", characteristic, enable);

			commandQueue.queueCommand(command);

			synchronized (exclusiveState) {
				if (enable) {
					exclusiveState.enabledTypes.add(characteristic.getType());
				} else {
					exclusiveState.enabledTypes.remove(characteristic.getType());
				}
			}
		} else {
			log.e("queueSetNotification createSetNotification FAILED", characteristic);
		}

		if (enable) { // immediately read the characteristic
			if (characteristic.supportsRead()) {
				queueCommand(characteristic.createRead());
			}
		}

		executeCurrentCommandAndCheckNext();

		return true;
	}

	/**
	 * Substring match of the packet class's simple name against the blocked string, so one string
	 * can name several packet classes.
	 */
	protected boolean packetIsTestBlocked(Packet packet) {
		if (blockedPackets == null)
			return false;

		String simpleName = packet.getClass().getSimpleName();
		return blockedPackets.contains(simpleName);
	}

	private Context getContext() {
		return stateMachine.getContext();
	}

	private BluetoothGatt getGatt() {
		return stateMachine.getGatt();
	}

	/**
	 * True when the queue holds a pending write for the given packet type.
	 */
	public boolean existsInQueue(Packet.Type ft2Write) {
		return commandQueue.hasPendingWrite(ft2Write);
	}

}

/*
 * Turns battery-related BLE packets into Battery.Data snapshots and posts them to registered
 * listeners on the callback handler, and queues reads of the battery characteristics on the GATT.
 * The product type decides which thresholds map a percentage to a level and which packets and
 * reads are used. The last snapshot and the cached product decision live in one state object,
 * which also serves as the lock. onDeviceConnected registers the Battery capability.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class Batt_Helper extends CharacteristicHelper implements Battery {

	private static final Logger logger = new Logger("Batt_Helper");
	
	private final BTLECharacteristic batteryLevelCharacteristic;
	private final BTLECharacteristic powerStateCharacteristic;
	private final BTLECharacteristic levelStateCharacteristic;
	private final BTLEGatt gatt;
	/**
	 * A copy-on-write set lets the posted runnable iterate while listeners are added or removed,
	 * and it ignores duplicate registrations.
	 */
	private final CopyOnWriteArraySet<Battery.Listener> listeners = new CopyOnWriteArraySet<Battery.Listener>();
	/**
	 * Serves as both the lock and the holder of the last data and the cached product decision.
	 */
	private final BatteryState state2 = new BatteryState();
	
	public Batt_Helper(CharacteristicHelper.Observer observer,
			BTLECharacteristic batteryLevelCharacteristic, 
			BTLECharacteristic powerStateCharacteristic, 
			BTLECharacteristic levelStateCharacteristic,
			BTLEGatt gatt) {
		super(observer);
		this.batteryLevelCharacteristic = batteryLevelCharacteristic;
		this.powerStateCharacteristic = powerStateCharacteristic;
		this.levelStateCharacteristic = levelStateCharacteristic;
		this.gatt = gatt;
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public Battery.Data getBatteryData() {
		synchronized (state2) {
			return state2.data;
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.BatteryLevelPacket) ||
				packet.isType(Packet.Type.PowerStatePacket) || 
				packet.isType(Packet.Type.LevelStatePacket)) {
			// Resolved once per packet, so the branch below uses one decision for the whole
			// packet.
			boolean usesStageThresholds = usesStagesThresholds();
			
			synchronized (state2) {
				switch (packet.getType()) {
				case LevelStatePacket: {
					LevelStatePacket lsPacket = (LevelStatePacket) packet;
					// Example: a reading of 30 gives GOOD under the stage thresholds and LOW under
					// the standard ones.
					BatteryLevel level = (usesStageThresholds ? levelFromStagesPercent(lsPacket.getBatteryLevel()) : levelFromPercent(lsPacket.getBatteryLevel()));
					
					state2.data = new Battery.Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
					notifyBatteryData(state2.data);
					}
					break;
				// On products that use the stage thresholds, this packet is ignored and only
				// LevelStatePacket updates the data. PowerStatePacket passes the outer check but
				// reaches the default case and changes nothing.
				case BatteryLevelPacket:
					if (!usesStageThresholds) {
						BatteryLevel level = levelFromPercent(((BatteryLevelPacket)packet).getBatteryLevel()); 
						
						state2.data = new Battery.Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
						notifyBatteryData(state2.data);
					}					
					break;
				default: break;
				}
			}
		}
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean sendReadBatteryData() {
		// With no GATT, nothing is queued and the caller gets false.
		if (gatt == null) {
			return false;
		}

		BTLECharacteristic batteryLevel = batteryLevelCharacteristic;
		BTLECharacteristic powerState = powerStateCharacteristic;
		BTLECharacteristic levelState = levelStateCharacteristic;

		// For those products, only the power-state read is queued.
		if (usesStagesThresholds()) {
			batteryLevel = null;
			levelState = null;
		}

		if (batteryLevel != null) {
			gatt.queueCommand(batteryLevel.createRead());
		}
		if (powerState != null) {
			gatt.queueCommand(powerState.createRead());
		}
		if (levelState != null) {
			gatt.queueCommand(levelState.createRead());
		}

		// Starts running the queued reads. The method returns true even when all three
		// characteristics are null and nothing was queued.
		gatt.executeCurrentCommandAndCheckNext();

		return true;
	}
	
	private boolean usesStagesThresholds() {
		synchronized (state2) {
			// The value stays null while the product type is UNKNOWN, so the lookup is repeated on
			// each call and false is returned until the type is known. After that, the value is
			// fixed.
			if (state2.stagesPower == null) {
				ProductType productType = getObserver().getProductType();
				if (productType == ProductType.STAGES_POWER) {
					state2.stagesPower = true;
				} else if (productType != ProductType.UNKNOWN) {
					state2.stagesPower = false;
				}
			} 
			if (state2.stagesPower != null) {
				return state2.stagesPower;
			} else {
				return false;
			}
		}
	}
	
	private void notifyBatteryData(final Battery.Data data) {
		logger.d("notifyBatteryData", data);
		// The snapshot is already stored in state2, so getBatteryData still sees it when no one is
		// listening.
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : listeners) {
					listener.onBatteryData(data);
				}	
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.ralrevio.connector.conn.characteristics.CharacteristicHelper#clearListeners()
	 */
	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	/**
	 * The bounds are exclusive: 51 and above is GOOD, 11–50 is LOW, 1–10 is CRITICAL, and 0 or
	 * below is UNKNOWN.
	 */
	private static BatteryLevel levelFromPercent(int batteryLevel) {
		if (batteryLevel > 50)
			return BatteryLevel.GOOD;
		else if (batteryLevel > 10)
			return BatteryLevel.LOW;
		else if (batteryLevel > 0)
			return BatteryLevel.CRITICAL;
		else
			return BatteryLevel.UNKNOWN;
	}
	
	/**
	 * 16 and above is GOOD, 6–15 is LOW, 1–5 is CRITICAL, and 0 or below is UNKNOWN.
	 */
	private static BatteryLevel levelFromStagesPercent(int batteryLevel) {
		if (batteryLevel > 15)
			return BatteryLevel.GOOD;
		else if (batteryLevel > 5)
			return BatteryLevel.LOW;
		else if (batteryLevel > 0)
			return BatteryLevel.CRITICAL;
		else
			return BatteryLevel.UNKNOWN;
	}

	private static class BatteryState {
		Battery.Data data;
		/**
		 * Three states: null means the product is not yet known, and true or false is the cached
		 * answer.
		 */
		Boolean stagesPower;
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.Battery);
	}
}

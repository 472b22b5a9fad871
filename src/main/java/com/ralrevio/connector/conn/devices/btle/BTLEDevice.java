/*
 * Wraps one Bluetooth LE GATT connection as a GenericDevice. BTLEGatt reports connection events to
 * gattObserver, which passes each one to every registered characteristic helper and then to the
 * device observer. On service discovery every existing helper is disabled, and then a helper is
 * re-enabled or created for each characteristic found. Special groups (display, battery, device
 * info, DFU, firmware debug) are handled first, and some of their characteristics are taken out of
 * the map so the per-type switch never sees them. Packets set the hasData flag, and RSSI readings
 * are kept in the connection params. Helpers call back into the device through one shared
 * HelperObserverAdapter.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorSubType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DFR_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.TXCP_Helper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Map;

/**
 * BTLEDevice represents a BTLE Sensor connection.
 */
public class BTLEDevice extends GenericDevice {

	// ---------------------------------------------------------------------------------------------------------------------

	private static class DeviceState {
		
		/**
		 * Set by processPacket on the first packet and on every later one; only clearHasData
		 * resets it. Reads and writes lock on the state object.
		 */
		boolean hasData = false;
		
		/**
		 * Cached result of getProductType. It stays null while the device name is null or empty,
		 * so a name that arrives later can still be resolved.
		 */
		ProductType productType = null;
		
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private final DeviceState state = new DeviceState();
	
	/**
	 * Tagged with the class name plus the connection name, so several devices can be told apart in
	 * the log.
	 */
	private final Logger log;

	/**
	 * Created once in the constructor. Every connect, disconnect, interrupt and state query is
	 * delegated to it.
	 */
	private final BTLEGatt gatt;

	/**
	 * One instance is shared by every helper this device creates. It forwards helper requests and
	 * events back to this device.
	 */
	private final HelperObserverAdapter helperObserver = new HelperObserverAdapter();

	/**
	 * Receives every callback from gatt. Connection events reach the helpers before the device
	 * observer, so helpers have updated their own state when the observer is told.
	 */
	private final BTLEGatt.Observer gattObserver = new BTLEGatt.Observer() {

		@Override 
		public void onDeviceConnecting() {
			log.d("<< onDeviceConnecting");
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceConnecting();
			}
			getObserver().onDeviceConnecting(BTLEDevice.this);
		}
		
		@Override 
		public void onDeviceConnected() {
			log.d("<< onDeviceConnected");
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceConnected();
			}
			GoogleAnalytics.btConnected(getContext(), getProductType());
			getObserver().onDeviceConnected(BTLEDevice.this);
		}
		
		@Override 
		public void onDeviceDisconnecting() {
			log.d("<< onDeviceDisconnecting");
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceDisconnecting();
			}
			getObserver().onDeviceDisconnecting(BTLEDevice.this);
		}
		
		@Override 
		public void onDeviceDisconnected() {
			log.d("<< onDeviceDisconnected");
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onDeviceDisconnected();
			}
			getObserver().onDeviceDisconnected(BTLEDevice.this);
		}
		
		// Unlike the other connection events, errors go only to the device observer, not to the
		// helpers.
		@Override 
		public void onDeviceError(SensorConnectionError error) {
			log.w("<< onDeviceError", error);
			getObserver().onDeviceError(BTLEDevice.this, error);
		}
		
		@Override 
		public void onDeviceServicesDiscovered(Map<Type, BTLECharacteristic> characteristics) {
			log.d("<< onDeviceServicesDiscovered", characteristics.size());
			
			for (Type type : characteristics.keySet()) {
				log.d("<< onDeviceServicesDiscovered", type);
			}
			
			// Taken before anything is registered in this pass. The blocks below look helpers up
			// here, so helpers from an earlier discovery are reused rather than duplicated.
			final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> existingHelpers = copyHelpers();
			
			final Context context = getContext();

			// Disable all existing helpers; the ones still backed by a characteristic are re-enabled below
			for (CharacteristicHelper helper : existingHelpers.values()) {
				helper.disable();
			}
			
			{ // RFLKT special helper 
				BTLECharacteristic rflktDisplayControlPoint = characteristics.get(Type.DISPLAY_CONTROL_POINT);
				BTLECharacteristic rflktDataTransferControlPoint = characteristics.get(Type.DATA_TRANSFER_CONTROL_POINT);

				if (rflktDisplayControlPoint != null && rflktDataTransferControlPoint != null) {
					characteristics.remove(Type.DISPLAY_CONTROL_POINT);
					characteristics.remove(Type.DATA_TRANSFER_CONTROL_POINT);

					// The display helper keeps the two characteristic references it was built
					// with; an existing helper is only re-enabled and is not given the new ones.
					CharacteristicHelper rflktHelper = existingHelpers.get(RFLKT_Helper.class);

					if (rflktHelper != null) {
						log.i("onDeviceServicesDiscovered special RFLKT helper already exists");
						rflktHelper.enable();
					} else {
						log.i("onDeviceServicesDiscovered special RFLKT helper created");
						rflktHelper = new RFLKT_Helper(helperObserver, rflktDisplayControlPoint, rflktDataTransferControlPoint, context);
						registerHelper(rflktHelper);
					}
				} else if (rflktDisplayControlPoint != null || rflktDataTransferControlPoint != null) {
					log.w("onDeviceServicesDiscovered insufficient characteristics for RFLKT");
				}
			}
			
			{
				// Special battery helper 
				BTLECharacteristic batteryLevel = characteristics.get(Type.BATTERY_LEVEL);
				BTLECharacteristic batteryLevelState = characteristics.get(Type.BATTERY_LEVEL_STATE);
				BTLECharacteristic batteryPowerState = characteristics.get(Type.BATTERY_POWER_STATE);

				// Any single battery characteristic is enough. All three types are removed, and an
				// absent one reaches Batt_Helper as null; for example, a device with only
				// BATTERY_LEVEL gets a helper built with two null arguments.
				if (batteryLevel != null || batteryLevelState != null || batteryPowerState != null) {
					characteristics.remove(Type.BATTERY_LEVEL);
					characteristics.remove(Type.BATTERY_LEVEL_STATE);
					characteristics.remove(Type.BATTERY_POWER_STATE);

					CharacteristicHelper helper = existingHelpers.get(Batt_Helper.class);

					if (helper != null) {
						log.i("onDeviceServicesDiscovered special battery helper already exists");
						helper.enable();
					} else {
						log.i("onDeviceServicesDiscovered special battery helper created");
						helper = new Batt_Helper(helperObserver, batteryLevel, batteryPowerState, batteryLevelState, gatt);
						registerHelper(helper);
					}
				}
			}
			
			{// Special device info helper 
				CharacteristicHelper helper = existingHelpers.get(DeviceInfo_Helper.class);

				if (helper != null) {
					log.i("onDeviceServicesDiscovered special device info helper already exists");
					helper.enable();
				} else {
					log.i("onDeviceServicesDiscovered special device info helper created");
					helper = new DeviceInfo_Helper(helperObserver, characteristics, gatt);
					registerHelper(helper);
				}
			}
			
			{ // Nordic DFU characteristics for the firmware helper 
				BTLECharacteristic nordicDfuControlPoint = characteristics.get(Type.NORDIC_DFU_CONTROL_POINT);
				BTLECharacteristic nordicDfuPacket = characteristics.get(Type.NORDIC_DFU_PACKET);

				if (nordicDfuControlPoint != null && nordicDfuPacket != null) {
					characteristics.remove(Type.NORDIC_DFU_CONTROL_POINT);
					characteristics.remove(Type.NORDIC_DFU_PACKET);
					
					// This looks in the live helpers, before the switch below registers any
					// FCP_HelperManager in this pass. So only a helper registered earlier is found
					// here; otherwise BTLE_UNEXPECTED_DFU_DEVICE is reported to the observer.
					FCP_HelperManager hp = getFirmwareControlPointHelper();
					
					if (hp != null) {
						hp.setNordicDfuCharacteristic(nordicDfuControlPoint, nordicDfuPacket);
						
					} else {
						log.e("onDeviceServicesDiscovered nordic dfu characteristics recieved, but no firmware helper found");
						getObserver().onDeviceError(BTLEDevice.this, SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
					}
					
				} else if (nordicDfuControlPoint != null || nordicDfuPacket != null) {
					log.e("onDeviceServicesDiscovered only one nordic dfu characteristic received", nordicDfuControlPoint, nordicDfuPacket);
				}
			}

			{ // Special firmware debug helper 
				BTLECharacteristic fdControlPoint = characteristics.get(Type.FIRMWARE_CONTROL_POINT);
				BTLECharacteristic fdFirmwareDebug = characteristics.get(Type.FIRMWARE_DEBUG);

				// Neither characteristic is removed. FIRMWARE_CONTROL_POINT still reaches the
				// switch and also gets an FCP_HelperManager, while FIRMWARE_DEBUG matches no case.
				if (fdControlPoint != null && fdFirmwareDebug != null) {
					CharacteristicHelper fdHelper = existingHelpers.get(FD_Helper.class);

					if (fdHelper != null) {
						log.i("onDeviceServicesDiscovered special FD_Helper already exists");
						fdHelper.enable();
					} else {
						log.i("onDeviceServicesDiscovered special FD_Helper created");
						fdHelper = new FD_Helper(helperObserver, fdControlPoint, fdFirmwareDebug);
						registerHelper(fdHelper);
					}
				}
			}

			// Iterates only what the special blocks left in the map. Each case re-enables the
			// helper of its class from existingHelpers or creates and registers a new one. Helpers
			// disabled above whose characteristic is gone stay registered but disabled.
			for (BTLECharacteristic ch : characteristics.values()) {
				Type chType = ch.getType();

				switch (chType) {
				case CYC_POWER_METER_CONTROL_POINT: {
					CharacteristicHelper helper = existingHelpers.get(CPMCPS_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new CPMCPS_Helper(helperObserver, ch);
						registerHelper(helper);
					}
				}
					break;
				case CYC_POWER_METER_MEASUREMENT: {
					CharacteristicHelper helper = existingHelpers.get(CPMM_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new CPMM_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
					CharacteristicHelper helper = existingHelpers.get(CPMCPW_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new CPMCPW_Helper(helperObserver, ch, context);
						registerHelper(helper);
					}
				}
					break;
				case CYC_SPEED_CADENCE_MEASUREMENT: {
					CharacteristicHelper helper = existingHelpers.get(CSCM_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new CSCM_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				case DEVICE_FIRMWARE_REV: {
					CharacteristicHelper helper = existingHelpers.get(DFR_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new DFR_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				case FIRMWARE_CONTROL_POINT: {
					CharacteristicHelper helper = existingHelpers.get(FCP_HelperManager.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new FCP_HelperManager(helperObserver, ch, context);
						registerHelper(helper);
					}
				}
					break;
				case HEARTRATE_MEASUREMENT: {
					CharacteristicHelper helper = existingHelpers.get(HRM_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new HRM_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				case RUN_SPEED_CADENCE_MEASUREMENT: {
					CharacteristicHelper helper = existingHelpers.get(RSCM_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new RSCM_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				case WAHOO_CONNECTION_CONTROL_POINT: {
					CharacteristicHelper helper = existingHelpers.get(WCCP_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new WCCP_Helper(helperObserver, ch);
						registerHelper(helper);
					}
				}
					break;
				case TICKRX_CONTROL_POINT: {
					CharacteristicHelper helper = existingHelpers.get(TXCP_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new TXCP_Helper(helperObserver, ch);
						registerHelper(helper);
					}
				}
					break;
				// Both motion characteristics feed the same two helpers, so the live map is asked
				// and a device with both gets one of each.
				case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
				case MOTION_ANALYSIS_MEASUREMENT: {
					CharacteristicHelper helper = getCharacteristicHelper(MAM_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new MAM_Helper(context, helperObserver);
						registerHelper(helper);
					}
					// Every motion characteristic also brings a DT_Helper, found or created the
					// same way as the MAM_Helper above.
					helper = getCharacteristicHelper(DT_Helper.class);
					if (helper != null) {
						helper.enable();
					} else {
						helper = new DT_Helper(helperObserver);
						registerHelper(helper);
					}
				}
					break;
				default:
					break;
				}
			}
		}
		
		@Override 
		public void onCharacteristicWriteComplete(WriteCommand command, boolean success) {
			for (CharacteristicHelper helper : mHelpers.values()) {
				helper.onCharacteristicWriteComplete(command.getPacketType(), success);
			}
		}

		@Override 
		public void onPacketReceived(Packet packet) {
			processPacket(packet);
		}
		
		@Override 
		public void onReadRemoteRssi(int rssi) {
			log.d("<< onReadRemoteRssi", rssi);
			// The cast assumes the params given to the constructor, which are always
			// BTLEConnectionParams. getRssi later reads the value stored here.
			BTLEConnectionParams connectionParams = (BTLEConnectionParams) getConnectionParams();
			connectionParams.setRssi(rssi);
		}
		
	};

	// ---------------------------------------------------------------------------------------------------------------------

	public BTLEDevice(Context context, BTLEConnectionParams connectionParams, Observer observer) {
		// log is assigned before gatt is built, so callbacks from gatt that reach gattObserver
		// already have a logger.
		super(context, connectionParams, observer);

		log = new Logger(BTLEDevice.class.getSimpleName() + " " + connectionParams.getName());
		gatt = new BTLEGatt(context, connectionParams.getBluetoothDevice(), gattObserver);
	}
	
	@Override
	public String getAddress() {
		// Reads the address from the platform BluetoothDevice held by the connection params, not
		// from gatt.
		BTLEConnectionParams params = (BTLEConnectionParams) getConnectionParams();
		BluetoothDevice bd = params.getBluetoothDevice();
		return bd.getAddress();
	}

	@Override
	public String getName() {
		return getConnectionParams().getName();
	}
	
	@Override
	@Deprecated
	public boolean hasData() {
		// The synchronized block makes a flag set by packet delivery visible to callers on other
		// threads.
		synchronized (state) { return state.hasData; } 
	}

	/**
	 * Protected and final so subclasses can reset the flag but cannot change how it is guarded.
	 */
	protected final void clearHasData() {
		synchronized (state) { state.hasData = false; } 
	}

	private void setHasData(boolean hasData) {
		synchronized (state) { state.hasData = hasData; } 
	}
	
	@Override 
	public void disconnect() {
		log.i("disconnect");
		// A running firmware upgrade is cancelled before the link is closed, so the helper is not
		// left mid-transfer when gatt disconnects.
		FCP_HelperManager hp = getFirmwareControlPointHelper();
		if (hp != null) {
			hp.cancelFirmwareUpgrade();
		}
		gatt.disconnect();
	}
	
	@Override
	protected void processPacket(Packet packet) {
		// The parent handles the packet first; the flag is set only after that call returns.
		super.processPacket(packet);
		
		setHasData(true);
	}
	
	public BTLEGatt getBlteGatt() {
		return gatt;
	}
	
	@Override
	public ProductType getProductType() {
		// Lookup and caching happen under the same lock, so concurrent callers agree on one cached
		// value. For example, a null or empty name yields UNKNOWN without caching, while a
		// non-empty name is resolved through ProductType.fromName once and stored.
		synchronized (state) {
			if (state.productType != null) {
				return state.productType;
			}
			
			String deviceName = getName();
			
			if ((deviceName == null) || deviceName.isEmpty()) {
				return ProductType.UNKNOWN;
			}
			
			state.productType = ProductType.fromName(deviceName);
			return state.productType;
		}
	}
	
	// -----------------------------------------------------------------------------------
	
	public SensorType getSensorType() {
		// Returns no sensor type; BTLEDisplayDevice overrides this and also returns null.
		return null;
	}
	
	@Override
	public SensorSubType getSensorSubType() {
		return SensorSubType.UNSPECIFIED;
	}
	
	@Override 
	@Deprecated 
	public String getDeviceManufacturer() {
		return null;
	}

	@Override
	public SensorData getData() {
		return null;
	}
	
	@Override 
	public int getRssi() {
		// Returns the last value stored by onReadRemoteRssi through the shared connection params.
		BTLEConnectionParams connectionParams = (BTLEConnectionParams) getConnectionParams();
		return connectionParams.getRssi();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------

	@Override 
	public String toString() {
		return "BTLEDevice [name=" + getName() + ", addr=" + getAddress() + "]";
	}
	
	// ---------------------------------------------------------------------------------------------------------------------

	public void interupt() {
		log.i("interupt");
		gatt.interupt();
	}

	/**
	 * Same as the no-argument form, but passes recoveryTime to gatt unchanged.
	 */
	public void interupt(int recoveryTime) {
		log.i("interupt");
		gatt.interupt(recoveryTime);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------

	public FCP_HelperManager getFirmwareControlPointHelper() {
		// Looks in the live helper map, so the result is null until a FIRMWARE_CONTROL_POINT
		// characteristic has been discovered.
		return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
	}

	public FirmwareChecker2 getFirmwareChecker() {
		// Returns null when no firmware control point helper is registered.
		final FCP_HelperManager hp = getFirmwareControlPointHelper();
		if (hp != null) {
			return hp.getFirmwareChecker();
		} else {
			return null;
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------

	public boolean isConnected() {
		return gatt.isConnected();
	}

	@Override 
	public SensorConnectionState getConnectionState() {
		// Maps the finer gatt states onto four public states. Every state before or during setup,
		// including RECOVERING, counts as CONNECTING. Any state not listed throws AssertionError
		// rather than guessing.
		BTLEGattSM.State gattState = gatt.getState();
		switch (gattState) {
		case WAIT_CONNECT:
		case NULL:
		case CONNECTING:
		case DISCOVERING:
		case RECOVERING:
			return SensorConnectionState.CONNECTING;
		case CONNECTED_DISCOVERED:
			return SensorConnectionState.CONNECTED;
		case USER_DISCONNECTING:
			return SensorConnectionState.DISCONNECTING;
		case USER_DISCONNECTED:
			return SensorConnectionState.DISCONNECTED;
		default:
			throw new AssertionError("Unexpected enum constant " + gattState);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private class HelperObserverAdapter implements CharacteristicHelper.Observer, FCP_HelperManager.Observer {
		
		@Override 
		public void onNewCapabilityDetected(CapabilityType capabilityType) {
			getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
		}
		
		@Override 
		public void onFirmwareUpdateRequired(String deviceMfr, String requiredVersion) {
			getObserver().onFirmwareUpdateRequired(BTLEDevice.this, deviceMfr, requiredVersion);
		}
		
		@Override 
		public boolean isConnected() {
			return BTLEDevice.this.isConnected();
		}
		
		@Override 
		public void interupt() {
			BTLEDevice.this.interupt();
		}
		
		@Override 
		public BTLEGatt getBlteGatt() {
			return BTLEDevice.this.getBlteGatt();
		}
		
		@Override 
		public Capability getCurrentCapability(CapabilityType capabilityType) {
			return BTLEDevice.this.getCurrentCapability(capabilityType);
		}

		@Override 
		public ProductType getProductType() {
			return BTLEDevice.this.getProductType();
		}
		
	}

	// ---------------------------------------------------------------------------------------------------------------------

}

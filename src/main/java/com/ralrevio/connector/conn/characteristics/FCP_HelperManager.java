/*
 * Manages the firmware control point. It polls the device for its device-info packet and stores
 * that packet and the firmware revision packet under one lock on state. From those two packets it
 * picks a single FCP_Helper worker, and every upgrade call, progress query and connection event is
 * then forwarded to that worker. Firmware descriptions and recommendations come from a
 * FirmwareChecker2 built with the same observer. Until a worker is chosen, queries return null,
 * false or -1 and upgrade attempts return NOT_READY. Each stored packet also triggers a firmware
 * check when the feature flags allow it.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade {

	private static final Logger logger = new Logger("FCP_HelperManager");

	/**
	 * Callbacks the manager needs: control point and firmware checker callbacks, plus interupt,
	 * which the workers' observer forwards here.
	 */
	public interface Observer extends ControlPointHelper.Observer, FirmwareChecker2.Observer {

		/**
		 * Interrupt the upgrade process.
		 */
		public void interupt();

	}

	//
	// FirmwareChecker
	//

	private final FirmwareChecker2 firmwareChecker;

	public FirmwareChecker2 getFirmwareChecker() {
		return firmwareChecker;
	}

	/**
	 * Every read and write of these fields, and of the listener set, happens inside synchronized
	 * (state), so the worker choice and the two packets stay consistent with each other.
	 */
	private static class FirmwareState {

		final Set<Listener> listeners = new HashSet<Listener>();

		/**
		 * Set once in processPacket and never reset by this class; null means the worker type is
		 * still undecided.
		 */
		FCP_Helper helper;

		/**
		 * Cleared on disconnect and after a successful upgrade start, so an outdated revision is
		 * not reported.
		 */
		FirmwareRevisionPacket firmwareRevisionPacket;

		/**
		 * Once this is stored, devicePoller stops; it is not cleared on disconnect, so after a
		 * reconnect the poller stops on its first run.
		 */
		FCPR_ReadDeviceInfoPacket deviceInfoPacket;

	}

	private final FirmwareState state = new FirmwareState();

	private final Observer observer;

	private final Context context;

	/**
	 * Throws IllegalArgumentException unless the characteristic is the firmware control point
	 * type; the check runs after super, so the parent constructor has already received the
	 * characteristic.
	 */
	public FCP_HelperManager(Observer observer, BTLECharacteristic characteristic, Context context) {
		super(observer, characteristic);
		if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
		}

		this.context = context;
		this.observer = observer;
		this.firmwareChecker = new FirmwareChecker2(context, observer);
	}

	//
	// Overrides
	//

	@Override
	protected void clearListeners() {
		synchronized (state) {
			state.listeners.clear();
		}
	}

	//
	// FirmwareUpgrade - check capabilities
	//

	@Override
	public void addListener(Listener listener) {
		synchronized (state) {
			state.listeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}

	/**
	 * Returns null until a FirmwareRevisionPacket is stored, and again after a disconnect or a
	 * successful upgrade start.
	 */
	@Override
	public String getCurrentFirwareRevision() {
		synchronized (state) {
			if (state.firmwareRevisionPacket != null) {
				return state.firmwareRevisionPacket.getFirmwareRevisionNumber();
			} else {
				return null;
			}
		}
	}

	@Override
	public String getRecommendedFirmwareRevision() {
		return firmwareChecker.getRecommendedFirmwareVersionNumber();
	}

	@Override
	public String getFirmwareDescription(String firmwareVersion) {
		FirmwareVersion firmwareInfo = firmwareChecker.getFirmware(firmwareVersion);
		if (firmwareInfo != null) {
			return firmwareInfo.getComment();
		}
		return null;
	}

	/**
	 * A missing revision counts as no upgrade required, for example right after upgradeFirmware
	 * succeeds.
	 */
	@Override
	public boolean isFirmwareUpgradeRequired() {
		String currentVersion = getCurrentFirwareRevision();
		if (currentVersion != null) {
			return firmwareChecker.isFirmwareUpgradeRequired(currentVersion);
		} else {
			return false;
		}
	}

	@Override
	public boolean isFirmwareUpgradeInProgress() {
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			return helper.isFirmwareUpgradeInProgress();
		} else {
			return false;
		}

	}

	/**
	 * -1 means no worker exists yet; getFirmwareFlashProgess uses the same convention.
	 */
	@Override
	public int getFirmwareDownloadProgess() {
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			return helper.getFirmwareDownloadProgess();
		} else {
			return -1;
		}
	}

	@Override
	public int getFirmwareFlashProgess() {
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			return helper.getFirmwareFlashProgess();
		} else {
			return -1;
		}
	}

	@Override
	public FirmwareUpgradeResult getLastFirmwareResult() {
		final FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			return helper.getLastFirmwareResult();
		}
		return null;
	}

	//
	// FirmwareUpgrade - actions
	//

	@Override
	public FirmwareUpgradeResult upgradeFirmware() {
		// Takes the checker's recommended version and hands it to
		// upgradeFirmware(FirmwareVersion); returns FIRMWARE_MISSING_ERROR if the checker has
		// none.
		logger.i("upgradeFirmware recommended");
		FirmwareVersion firmwareInfo = firmwareChecker.getRecommendedFirmwareVersion();
		if (firmwareInfo != null) {
			return upgradeFirmware(firmwareInfo);
		} else {
			logger.e("upgradeFirmware recommended firmware version not found");
			return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
		}
	}

	@Override
	public FirmwareUpgradeResult upgradeFirmware(String firmwareVersion) {
		logger.i("upgradeFirmware", firmwareVersion);

		FirmwareVersion firmwareInfo = firmwareChecker.getFirmware(firmwareVersion);
		if (firmwareInfo != null) {
			return upgradeFirmware(firmwareInfo);
		} else {
			logger.e("upgradeFirmware FirmwareVersion not found", firmwareVersion);
			return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
		}
	}

	/**
	 * Common end point of all upgrade overloads; the chosen worker performs the transfer.
	 */
	public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion desiredFirmware) {
		logger.i("upgradeFirmware", desiredFirmware);

		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			FirmwareUpgradeResult result = helper.upgradeFirmware(desiredFirmware);
			// Dropping the stored revision makes getCurrentFirwareRevision return null and
			// isFirmwareUpgradeRequired return false until the device reports its revision again.
			if (result.success()) {
				clearFirmwareRevision();
			}
			return result;
		} else {
			logger.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
			return FirmwareUpgradeResult.NOT_READY;
		}
	}

	@Override
	public void cancelFirmwareUpgrade() {
		logger.i("cancelFirmwareUpgrade");
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			helper.cancelFirmwareUpgrade();
		}
	}

	/**
	 * Passes the two DFU characteristics only to a FirmwareUpgrader worker (platform 3); with any
	 * other worker, or with none yet, it only logs an error.
	 */
	public void setNordicDfuCharacteristic(BTLECharacteristic firstCharacteristic,
			BTLECharacteristic secondCharacteristic) {
		logger.i("setNordicDfuCharacteristic", firstCharacteristic, secondCharacteristic);
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			// Only the Gen3 worker accepts the Nordic DFU characteristics
			if (helper instanceof FirmwareUpgrader) {
				((FirmwareUpgrader) helper).setNordicDfuCharacteristics(firstCharacteristic, secondCharacteristic);
			} else {
				logger.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
			}
		} else {
			logger.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
		}
	}

	/**
	 * Send enable debug command.
	 */
	@Override
	@Deprecated 
	public void sendEnableDebug() {
		logger.i("sendEnableDebug");
		// Writes the encoded request on this manager's characteristic, tagged with the packet type
		// of the expected response.
		executeWriteCommand(FCPR_EnableDebugPacket.encodeRequest(), Packet.Type.FCPR_EnableDebugPacket);
	}

	/**
	 * Send disable debug command.
	 */
	@Override
	@Deprecated 
	public void sendDisableDebug() {
		logger.i("sendDisableDebug");
		executeWriteCommand(FCPR_DisableDebugPacket.encodeRequest(), Packet.Type.FCPR_DisableDebugPacket);
	}

	//
	// ControlPointHelper
	//

	@Override
	public void onDeviceNotConnected() {
		logger.i("onDeviceNotConnected");
		// Clearing the revision means the device must report it again after a reconnect before
		// checks can run.
		clearFirmwareRevision();
		// Stops device-info polling so no requests are written while disconnected.
		devicePoller.stop();

		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			helper.onDeviceNotConnected();
		}
	}

	@Override
	public void onDeviceConnected() {
		logger.i("onDeviceConnected");
		super.onDeviceConnected();

		// Polls for device info; onPoll stops the poller once a device-info packet is stored.
		devicePoller.start();

		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			helper.onDeviceConnected();
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// handled is true only for the two packet types that feed worker selection and the
		// firmware check.
		boolean handled = false;

		synchronized (state) {

			switch (packet.getType()) {
			case FCPR_ReadDeviceInfoPacket:
				state.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
				handled = true;
				break;

			case FirmwareRevisionPacket:
				state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
				handled = true;
				break;

			default:
				break;
			}

			if (handled) {
				final FCPR_ReadDeviceInfoPacket deviceInfoPacket = state.deviceInfoPacket;
				final FirmwareRevisionPacket firmwareRevisionPacket = state.firmwareRevisionPacket;

				// The worker is chosen only once, and only when upgrades are enabled for the
				// product. A successful device-info packet with platform 3 gives FirmwareUpgrader
				// at once. Any other platform, or a failed device-info packet, gives
				// FirmwareUpgradeHelper, but only after the revision packet is also stored. For
				// example, device info with platform 2 that arrives first leaves the helper null
				// until the revision arrives.
				if (state.helper == null) {
					final ProductType productType = getObserver().getProductType();
					if (Features.isFirmwareUpgradeEnabled(productType)) {

						// Without device info no worker is chosen, even if the revision is already
						// stored.
						if (deviceInfoPacket != null) { // Know whether its Gen2 or Gen3
							if (deviceInfoPacket.successfull()) {

								byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();
								if (wahooBluePlatform == 3) {
									logger.i("processPacket WahooBluePlatform 3 using Gen3 worker");
									state.helper = new FirmwareUpgrader(helperObserver, getCharacteristic(), context);
									registerCapability(Capability.CapabilityType.FirmwareUpgrade);
								} else if (firmwareRevisionPacket != null) {
									logger.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
									state.helper = new FirmwareUpgradeHelper(helperObserver, getCharacteristic(), context, deviceInfoPacket, firmwareRevisionPacket);
									registerCapability(Capability.CapabilityType.FirmwareUpgrade);
								}

							} else {
								if (firmwareRevisionPacket != null) {
									logger.i("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
									state.helper = new FirmwareUpgradeHelper(helperObserver, getCharacteristic(), context, deviceInfoPacket, firmwareRevisionPacket);
									registerCapability(Capability.CapabilityType.FirmwareUpgrade);
								}
							}
						}

					} else {
						logger.i("processPacket upgrade not enabled");
					}
				}

			}
		}

		// Runs outside the lock and for every packet, so a worker created above also receives the
		// packet that completed its selection.
		FCP_Helper helper = getActiveHelper();
		if (helper != null) {
			helper.processPacket(packet);
		}

		if (handled) {
			// SDK 18 (JELLY_BEAN_MR2) and below use the PRE_SDK18 flag, newer versions use the
			// POST_SDK18 flag; checkFirmware then applies its own per-product check on top.
			boolean isDeviceAndroid4 = android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
			boolean checkFirmwareEnabled = (!isDeviceAndroid4 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)) 
										|| (isDeviceAndroid4 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18));

			if (checkFirmwareEnabled) { 
				logger.i("processPacket checkFirmware enabled postSdk18=", !isDeviceAndroid4);
				checkFirmware();
			} else {
				logger.i("processPacket checkFirmware NOT enabled postSdk18=", !isDeviceAndroid4);
			}
		}
	
	}

	/**
	 * Compare the received firmware revision with the recommended firmware
	 * 
	 * @return the result of the firmware check, false if the check could not be made
	 */
	private boolean checkFirmware() {
		// Returns false without checking when the per-product check is off, an upgrade is running,
		// or either packet is still missing. A successful device-info packet compares by device
		// info; a failed one falls back to the product type.
		boolean checkFirmwareDeprecated = Features.isFirmwareCheckEnabled(getObserver().getProductType());
		if (checkFirmwareDeprecated) {
			if (!isFirmwareUpgradeInProgress()) {
				final FirmwareRevisionPacket firmwareRevisionPacket;
				final FCPR_ReadDeviceInfoPacket deviceInfoPacket;

				// Copies both packets under the lock and then calls the checker outside it.
				synchronized (state) {
					firmwareRevisionPacket = state.firmwareRevisionPacket;
					deviceInfoPacket = state.deviceInfoPacket;
				}

				if (firmwareRevisionPacket != null && deviceInfoPacket != null) {
					if (deviceInfoPacket.successfull()) {
						logger.i("checkFirmware required packets received - using device info");
						return firmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket, firmwareRevisionPacket.getFirmwareRevisionNumber());
					} else { // No info packet compare based on device name.
						logger.i("checkFirmware required packets received - using device name");
						return firmwareChecker.checkFirmwareUsingName(getObserver().getProductType(), firmwareRevisionPacket.getFirmwareRevisionNumber());
					}
				} else {
					logger.i("checkFirmware still waiting firmwareRevisionPacket", firmwareRevisionPacket != null ? "rcvd" : "wait", "deviceInfoPacket", deviceInfoPacket != null ? "rcvd" : "wait");
					return false;
				}

			} else {
				logger.e("checkFirmware firmware in progress, cannot check");
				return false;
			}
		} else {
			logger.e("checkFirmware check not enabled");
			return false;
		}
	}

	private void clearFirmwareRevision() {
		synchronized (state) {
			state.firmwareRevisionPacket = null;
		}
	}

	//
	// Private API
	//

	private FCP_Helper getActiveHelper() {
		// Callers use the returned worker without holding the lock, so worker calls never run
		// inside synchronized (state).
		synchronized (state) {
			return state.helper;
		}
	}

	/**
	 * Observer given to each worker: it forwards every call to the outer observer, except listener
	 * access, which is served from this manager's state.
	 */
	private final FCP_Helper.Observer helperObserver = new FCP_Helper.Observer() {

		@Override
		public void interupt() {
			observer.interupt();
		}

		@Override
		public BTLEGatt getBlteGatt() {
			return observer.getBlteGatt();
		}

		@Override
		public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
			observer.onNewCapabilityDetected(capabilityType);
		}

		@Override
		public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
			return observer.getCurrentCapability(capabilityType);
		}

		@Override
		public boolean isConnected() {
			return observer.isConnected();
		}

		@Override
		public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
			synchronized (state) {
				// Returns a copy taken under the lock, so the worker can iterate it while
				// listeners are added or removed.
				return new ArrayList<FirmwareUpgrade.Listener>(state.listeners);
			}
		}

		@Override
		public ProductType getProductType() {
			return observer.getProductType();
		}
	};

	/**
	 * While no device-info packet is stored, each poll requests one if the device is connected;
	 * the first poll that finds one stored stops the poller.
	 */
	private final Poller devicePoller = new Poller(5*1000) {

		@Override
		protected void onPoll() {
			final boolean deviceInfoPacketNull;
			synchronized (state) {
				deviceInfoPacketNull = state.deviceInfoPacket == null;
			}
			
			// Only the null check is done under the lock; the request is written outside it.
			if (deviceInfoPacketNull) {
				if (getObserver().isConnected()) {
					requestDeviceInfo();
				}
			} else {
				devicePoller.stop();
			}
		}
	};

	private void requestDeviceInfo() {
		logger.i("sendDeviceInfoRequest");
		executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), Packet.Type.FCPR_ReadDeviceInfoPacket);
	}

}

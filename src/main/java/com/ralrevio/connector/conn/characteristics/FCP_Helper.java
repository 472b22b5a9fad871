/*
 * Base for firmware-upgrade helpers bound to the firmware control point characteristic: the
 * constructor rejects any other characteristic type, while the upgrade, cancel, progress and
 * connection-lifecycle methods are left to subclasses. The inner FirmwareProgress class records
 * the last download and flash progress and relays changes and failures to the observer's
 * firmware-upgrade listeners by posting to a Handler created with the helper. Subclasses reach the
 * characteristic and the narrower Observer type through the two accessors.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

/**
 * Responsible for managing the firmware control point characteristic for a device.
 */
public abstract class FCP_Helper extends ControlPointHelper {
	private static final Logger LOG = new Logger(FCP_Helper.class);

	public interface Observer extends ControlPointHelper.Observer {
		void interupt();
		/** used for reporting firmware upgrade listener callbacks */
		Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the helper, so
	 * listener callbacks run there; constructing on a thread without a Looper throws.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept with the narrower type so getObserver can return FCP_Helper.Observer without a cast.
	 */
	private final Observer observer2;
	private final BTLECharacteristic characteristic2;
	
	public FCP_Helper(Observer observer, BTLECharacteristic characteristic) {
		super(observer, characteristic);
		this.observer2 = observer;
		this.characteristic2 = characteristic;
		// The check runs after super, so the base constructor has already received the
		// characteristic; a null characteristic fails here with a NullPointerException.
		if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
		}
	}

	protected BTLECharacteristic getFpcCharacterisitic() {
		return characteristic2;
	}
	
	@Override
	protected Observer getObserver() {
		return observer2;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Firmware Upgrade Capability
	// /////////////////////////////////////////////////////////////////////////
	
	/**
	 * Tracks and reports info about last upgrade 
	 */
	class FirmwareProgress {
		/**
		 * -1 means no progress has been reported yet.
		 */
		private volatile int downloadProgress = -1;
		private volatile int flashProgress = -1;

		void notifyDownloadProgressChanged(final int progress, final boolean error) {
			if (downloadProgress != progress) {
				LOG.d("notifyFirmwareDownloadProgressChanged",progress,error);
				downloadProgress = progress;
				// The collection is fetched now but iterated later on the handler's thread;
				// progress is recorded even when there is no listener to tell.
				final Collection<FirmwareUpgrade.Listener> listeners = observer2.getFirmwareUpgradeListeners();
				if (listeners.isEmpty()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (FirmwareUpgrade.Listener listener : listeners) {
							listener.onFirmwareDownloadProgressChanged(progress, error);
						}
					}
				});
			}
		}

		void notifyFlashProgressChanged(final int progress, final boolean error) {
			// Unlike download progress, an error is reported even when the value is unchanged,
			// e.g. two error calls at 40 both reach listeners.
			if ((flashProgress != progress) || error) {
				LOG.d("notifyFirmwareFlashProgressChanged",progress,error);
				flashProgress = progress;
				final Collection<FirmwareUpgrade.Listener> listeners = observer2.getFirmwareUpgradeListeners();
				if (listeners.isEmpty()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (FirmwareUpgrade.Listener listener : listeners) {
							listener.onFirmwareFlashProgressChanged(progress, error);
						}
					}
				});
			}
		}

		/**
		 * Not deduplicated: each call posts a failure to the listeners.
		 */
		void notifyUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult result) {
			LOG.d("notifyFirmwareUpgradeFailed",result);
			final Collection<FirmwareUpgrade.Listener> listeners = observer2.getFirmwareUpgradeListeners();
			if (listeners.isEmpty()) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (FirmwareUpgrade.Listener listener : listeners) {
						listener.onFirmwareUpgradeFailed(result);
					}
				}
			});
		}
		
		public FirmwareProgress() {
		}

		public int getDownloadProgress() {
			return downloadProgress;
		}

		public int getFlashProgress() {
			return flashProgress;
		}
	}
	
	/** Returns the most recent firmware result */
	public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

	public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion);

	public abstract void cancelFirmwareUpgrade();

	/**
	 * FirmwareProgress values start at -1 before any report.
	 */
	public abstract int getFirmwareDownloadProgess();
	
	public abstract int getFirmwareFlashProgess();

	public abstract boolean isFirmwareUpgradeInProgress();

	// /////////////////////////////////////////////////////////////////////////
	// ControlPointHelper methods
	// /////////////////////////////////////////////////////////////////////////
	
	@Override
	public abstract void onDeviceConnected();
	
	/**
	 * Redeclared abstract so every concrete subclass must handle packets and connection changes
	 * itself.
	 */
	@Override
	public abstract void processPacket(Packet packet);

	@Override
	public abstract void onDeviceNotConnected();

}

/*
 * Base for helpers that decode one device characteristic and report what the device can measure.
 * Subclasses feed packets to processPacket and call registerCapability when a data type first
 * appears; the observer is told about new capabilities and supplies connection status. An enabled
 * flag and the capability set share one lock. The connection-state callbacks all lead to
 * onDeviceNotConnected, and disconnecting also drops listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class CharacteristicHelper implements Capability {
	
	private static final Logger log = new Logger(CharacteristicHelper.class);

	private final Observer observer;
	
	private final HelperState state = new HelperState();
	
	/**
	 * A no-argument Android Handler binds to the Looper of the thread that constructs the helper.
	 * That thread must therefore have a Looper, and all posted callbacks run on it.
	 */
	protected final Handler mCallbackHandler = new Handler();
	
	private final class HelperState {
		final Set<CapabilityType> capabilities = new HashSet<CapabilityType>();
		boolean enabled = true;
	}
	
	public interface Observer {
		
		boolean isConnected();
		
		ProductType getProductType();
		
		Capability getCurrentCapability(CapabilityType capabilityType);
		
		void onNewCapabilityDetected(CapabilityType capabilityType);
	}
	
	public CharacteristicHelper(Observer observer) {
		this.observer = observer;
	}
	
	public void disable() {
		boolean wasEnabled;
		synchronized (state) {
			wasEnabled = state.enabled;
			state.enabled = false;
		}
		
		// The flag is read and changed atomically, and only a real transition is logged, so
		// repeated calls stay quiet.
		if (wasEnabled)
			log.i("disable", getClass().getSimpleName());
	}
	
	public void enable() {
		boolean wasEnabled;
		synchronized (state) {
			wasEnabled = state.enabled;
			state.enabled = true;
		}
		
		if (!wasEnabled)
			log.i("enable", getClass().getSimpleName());
	}

	public void onCharacteristicWriteComplete(Packet.Type packetType, boolean success) {}
	
	public Collection<CapabilityType> getCapabilities() {
		synchronized (state) {
			// Returns a copy, so callers can iterate it while new capabilities are added.
			return new ArrayList<CapabilityType>(state.capabilities);
		}
	}
	
	public Capability getCapability(CapabilityType capabilityType) {
		// Returns this helper itself when the type has been registered, otherwise null.
		return getCapabilities().contains(capabilityType) ? this : null;
	}
	
	public boolean isEnabled() {
		synchronized (state) {
			return state.enabled;
		}
	}
	
	public void onDeviceConnected() { }
	
	public void onDeviceConnecting() {
		onDeviceNotConnected();
	}

	public void onDeviceDisconnected() {
		onDeviceNotConnected();
	}

	public void onDeviceDisconnecting() {
		// Listeners are cleared before onDeviceNotConnected runs, so no cleanup done there can
		// reach a listener that has just been removed.
		clearListeners();
		onDeviceNotConnected();
	}

	public abstract void processPacket(Packet packet);

	protected abstract void clearListeners();

	protected Observer getObserver() {
		return observer;
	}

	protected void registerCapability(final CapabilityType capability) {
		synchronized (state) {
			// A type is added and reported to the observer at most once; repeat calls do nothing.
			if (!state.capabilities.contains(capability)) {
				state.capabilities.add(capability);
				
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						getObserver().onNewCapabilityDetected(capability);
					}
				});
			}
		}
	}
	
	protected boolean isConnected() {
		return observer.isConnected();
	}

	protected void onDeviceNotConnected() { }
	
}

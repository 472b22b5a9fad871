/*
 * Runs a connection-confirmation handshake over the connection control point characteristic.
 * requestConfirmation takes exclusive GATT mode, moves to WAITING_SETUP, starts a one-second
 * poller and writes an init request. Each successful response that echoes the saved connection id
 * triggers the next write, in the order init, app UUID, device name, app name, confirm. The
 * confirm reply moves to WAITING_USER_CONFIRMATION, and a later device confirm packet gives
 * ACCEPTED or REJECTED. A failure code, an id mismatch or a poll count above 30 s goes to FAILED;
 * terminal states stop the poller and release exclusive mode, and every state change is posted to
 * listeners through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {
	
	private static final Logger LOG = new Logger(WCCP_Helper.class);
	
	private final CopyOnWriteArraySet<Listener> listeners;

	private final WccpState state;

	private final Poller poller;
	
	public WCCP_Helper(ControlPointHelper.Observer cpObserver, BTLECharacteristic characteristic) {
		super(cpObserver, characteristic);
		// Any other characteristic type is rejected with an AssertionError.
		if (!characteristic.isType(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) 
			throw new AssertionError("Unexpected characteristic type " + characteristic.getType());
		
		// Each tick checks the timeout only while a procedure is busy; a tick while idle stops the
		// poller.
		this.poller = new Poller(1000) {
			@Override
			protected void onPoll() {
				synchronized (state) {
					if (state.isActive()) {
						// The poll count is reset after each successful step, so the 30 s limit
						// applies to each response wait, not to the whole handshake.
						if (poller.getPollCountMs() > 30 * 1000)  {
							// 30sec timeout
							LOG.e("onPoll TIMEOUT");
							changeState(State.FAILED, Error.TIMEOUT);
						}
					} else {
						LOG.e("onPoll unexpected poll while not runnging");
						poller.stop();
					}
				}
			}
		};
		
		this.state = new WccpState();
		this.listeners = new CopyOnWriteArraySet<Listener>();
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	@Override
	public String getAppName() {
		synchronized (state) {
			return state.appName;
		}
	}

	@Override
	public UUID getAppUuid() {
		synchronized (state) {
			return state.appUuid;
		}
	}
	
	@Override
	public String getDeviceName() {
		synchronized (state) {
			return state.deviceName;
		}
	}

	@Override
	public Error getLastError() {
		synchronized (state) {
			return state.lastError;
		}
	}

	@Override
	public Role getRole() {
		synchronized (state) {
			return state.role;
		}
	}

	@Override
	public State getState() {
		synchronized (state) {
			return state.confirmationState;
		}
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		
		// The capability is offered as soon as the device connects.
		registerCapability(Capability.CapabilityType.ConfirmConnection);
	}

	@Override
	public void processPacket(Packet p) {
		// All dispatch runs under the state lock; changeState takes the same lock reentrantly.
		synchronized (state) {
			final Packet.Type type = p.getType();
			switch (type) {
			case WCCPR_ConnectionInitPacket: {
				// Responses that arrive while no procedure is busy are logged and ignored.
				if (state.isActive()) {
					WCCPR_ConnectionInitPacket packet = (WCCPR_ConnectionInitPacket) p;
					if (packet.getRspCode().success()) {
						// Only the init response sets connectionId; each later response must echo
						// it, or the procedure fails with CONNECTION_ID_MISMATCH.
						state.connectionId = packet.getConnectionId();
						LOG.i("processPacket saving connectionId", state.connectionId);
						
						sendAppUuid(state.connectionId, state.appUuid);
						poller.resetPollCount();
					} else {
						LOG.e("processPacket", type, "FAILED", packet.getRspCode());
						changeState(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					LOG.e("processPacket", type, "UNEXPECTED");
				}
				break;
			}
			case WCCPR_ConnectionAppUuidPacket: {
				if (state.isActive()) {
					WCCPR_ConnectionAppUuidPacket packet = (WCCPR_ConnectionAppUuidPacket) p;
					if (packet.getRspCode().success()) {
						if (packet.getConnectionId() == state.connectionId) {
							sendDeviceName(state.connectionId, state.deviceName);
							poller.resetPollCount();
						} else {
							LOG.e("processPacket", type, "MISMATCH", state.connectionId, packet.getConnectionId());
							changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
						}
					} else {
						LOG.e("processPacket", type, "FAILED", packet.getRspCode());
						changeState(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					LOG.e("processPacket", type, "UNEXPECTED");
				}
				break;
			}
			case WCCPR_ConnectionDeviceNamePacket: {
				if (state.isActive()) {
					WCCPR_ConnectionDeviceNamePacket packet = (WCCPR_ConnectionDeviceNamePacket) p;
					if (!packet.getRspCode().success()) {
						LOG.e("processPacket", type, "FAILED", packet.getRspCode());
						changeState(State.FAILED, Error.DEVICE_ERROR);
					} else if (packet.getConnectionId() == state.connectionId) {
						sendAppName(state.connectionId, state.appName);
						poller.resetPollCount();
					} else {
						LOG.e("processPacket", type, "MISMATCH", state.connectionId, packet.getConnectionId());
						changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
					}
				} else {
					LOG.e("processPacket", type, "UNEXPECTED");
				}
				break;
			}
			case WCCPR_ConnectionAppNamePacket: {
				if (state.isActive()) {
					WCCPR_ConnectionAppNamePacket packet = (WCCPR_ConnectionAppNamePacket) p;
					if (!packet.getRspCode().success()) {
						LOG.e("processPacket", type, "FAILED", packet.getRspCode());
						changeState(State.FAILED, Error.DEVICE_ERROR);
					} else if (packet.getConnectionId() == state.connectionId) {
						sendConnectionConfirm(state.connectionId);
						poller.resetPollCount();
					} else {
						LOG.e("processPacket", type, "MISMATCH", state.connectionId, packet.getConnectionId());
						changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
					}
				} else {
					LOG.e("processPacket", type, "UNEXPECTED");
				}
				break;
			}
			case WCCPR_ConnectionConfirmPacket: {
				if (state.isActive()) {
					WCCPR_ConnectionConfirmPacket packet = (WCCPR_ConnectionConfirmPacket) p;
					if (packet.getRspCode().success()) {
						if (packet.getConnectionId() == state.connectionId) {
							LOG.i("processPacket", type, "waiting for user confirmation");
							// The poller stops here, so no timeout applies while the user decides.
							poller.stop();
							changeState(State.WAITING_USER_CONFIRMATION, null);
						} else {
							LOG.e("processPacket", type, "MISMATCH", state.connectionId, packet.getConnectionId());
							changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
						}
					} else {
						changeState(State.FAILED, Error.DEVICE_ERROR);
					}
				} else {
					LOG.e("processPacket", type, "UNEXPECTED");
				}
				break;
			}
			case WCCP_ConnectionConfirmPacket:  {
				// Unlike the responses above, this is not gated on isActive; only the connection
				// id is checked.
				WCCP_ConnectionConfirmPacket packet = (WCCP_ConnectionConfirmPacket) p;
				if (packet.getConnectionId() == state.connectionId) {
					final WCCP_ConnectionConfirmPacket.Result result = packet.getResult();
					LOG.i("processPacket", type, result);
					// APP_CONNECTED leaves the state unchanged, and any result other than SUCCESS
					// or APP_CONNECTED counts as a rejection.
					if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
						changeState(State.ACCEPTED, null);
					} else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
						// Ignore
					} else {
						changeState(State.REJECTED, null);
					}
				} else {
					LOG.e("processPacket", type, "MISMATCH", state.connectionId, packet.getConnectionId());
					changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public boolean requestConfirmation(Role role, String targetDeviceName, UUID targetAppUuid, String newAppName) {
		LOG.d("requestConfirmation", role, targetDeviceName, targetAppUuid, newAppName);
		
		if (role == Role.ADMIN && !Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
			throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
		}
		
		final String tag = "WCCP_Helper";
		if (getCpObserver().getBlteGatt().requestExclusiveMode(tag, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
			synchronized (state) {
				if (state.isActive()) {
					LOG.e("requestConfirmation procedure already running");
					return false;
				} else {
					state.role = role;
					state.deviceName = targetDeviceName;
					state.appUuid = targetAppUuid;
					state.appName = newAppName;
					state.lastError = null;
				}
			}
			
			// The state is set and the poller started before the init write, so the response finds
			// the procedure active and the timeout already running.
			changeState(State.WAITING_SETUP, null);
			
			poller.start();
			
			executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role), Packet.Type.WCCPR_ConnectionInitPacket);
		} else {
			LOG.e("requestConfirmation failed to obtain exclusive mode");
			return false;
		}
		return true;
	}

	@Override
	public boolean requestReconfirmation() {
		LOG.d("requestReconfirmation");
		synchronized (state) {
			if (state.role != null && state.deviceName != null && state.appUuid != null && state.appName != null) {
				return requestConfirmation(state.role, state.deviceName, state.appUuid, state.appName);
			} else {
				LOG.e("requestReconfirmation insufficient data", state.role, state.deviceName, state.appUuid, state.appName);
				return false;
			}
		}
	}
	
	private void changeState(final State newState, final Error error) {
		// A null error clears lastError. ACCEPTED, FAILED and REJECTED stop the poller and release
		// exclusive mode under the same tag used to request it; an unlisted constant throws.
		// Listeners get the state change, and on ACCEPTED also onUserAccept.
		LOG.i("doStateChange", newState, error);
		
		synchronized (state) {
			state.lastError = error;
			state.confirmationState = newState;
			switch (newState) {
			case ACCEPTED:
			case FAILED:
			case REJECTED:
				poller.stop();
				getCpObserver().getBlteGatt().releaseExclusiveMode("WCCP_Helper");
				break;
			case READY:
			case WAITING_SETUP:
			case WAITING_USER_CONFIRMATION:
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + newState);
			}
		}
		
		if (listeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onConfirmationProcedureStateChange(newState, error);
					
					switch (newState) {
					case ACCEPTED:
						listener.onUserAccept();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Each send helper writes one encoded request paired with its packet type and always returns
	 * true.
	 */
	private boolean sendConnectionConfirm(int connectionId) {
		LOG.d("sendConnectionConfirm");
		executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId), Packet.Type.WCCPR_ConnectionConfirmPacket);
		return true;
	}

	private boolean sendAppName(int connectionId, String appName) {
		LOG.d("sendSetConnectionAppName", appName);
		executeWriteCommand(WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName), Packet.Type.WCCPR_ConnectionAppNamePacket);
		return true;
	}
	
	private boolean sendAppUuid(int connectionId, UUID appUuid) {
		LOG.d("sendSetConnectionAppUuid", appUuid);
		executeWriteCommand(WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, appUuid), Packet.Type.WCCPR_ConnectionAppUuidPacket);
		return true;
	}

	private boolean sendDeviceName(int connectionId, String deviceName) {
		LOG.d("sendSetConnectionDeviceName", deviceName);
		executeWriteCommand(WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName), Packet.Type.WCCPR_ConnectionDeviceNamePacket);
		return true;
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		
		synchronized (state) {
			LOG.i("onDeviceNotConnected resetting confirmed state due to connection loss");
			state.confirmationState = State.READY;
		}
	}

	/**
	 * connectionId is -1 until an init response supplies one; isActive delegates to State.isBusy.
	 */
	private static class WccpState {

		Role role;
		
		String deviceName;
		
		UUID appUuid;
		
		String appName;
		
		State confirmationState;
		
		Error lastError;
		
		int connectionId;
		
		WccpState() {
			this.connectionId = -1;
			this.confirmationState = State.READY;
		}
		
		boolean isActive() {
			return confirmationState.isBusy();
		}
	}
}

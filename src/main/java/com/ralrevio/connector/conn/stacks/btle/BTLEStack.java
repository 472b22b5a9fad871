/*
 * Implements the Stack contract for Bluetooth LE. It runs device discovery with the adapter's LE
 * scan, tracks hardware state, and hands connection bookkeeping to a BTLEConnectionManager whose
 * events it re-sends to the Stack.Observer tagged with this stack. Discovery state is a static
 * object shared by every instance and guarded by its own monitor. startDiscovery creates a
 * DiscoverySession, the scan callback fills the discovered set and posts listener events through
 * the session's Handler, and a 500 ms Poller cycles the scan and expires silent devices until
 * stopDiscovery clears the session. A broadcast receiver registered at construction reports
 * adapter state changes and stops work when the adapter turns off; shutdown unregisters it.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEScanRecord;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BTLEStack implements Stack {

    private final static Logger logger = new Logger(BTLEStack.class);
    
    /**
     * Static, so at most one discovery session is active across all BTLEStack instances; the
     * session's owner field records which stack started it.
     */
    private static final DiscoveryState discoveryState = new DiscoveryState();
    
    private final Context context;

    private final Stack.Observer observer;

    /**
     * Calls pollDiscovery every 500 ms while started; startDiscovery starts it and stopDiscovery
     * stops it.
     */
    private final Poller poller = new Poller(500) { @Override protected void onPoll() { pollDiscovery(); } }; // 500ms

    private final BTLEConnectionManager connectionManager;
    
    public BTLEStack(Context context, Stack.Observer holdConnectionsObserver) {
        this.context = context;
        this.observer = holdConnectionsObserver;
        // connectionObserver is already set here, because all instance field initializers run
        // before the constructor body, whatever their position in the class.
        this.connectionManager = new BTLEConnectionManager(context, connectionObserver);
          
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until shutdown; a second shutdown makes unregisterReceiver
        // throw IllegalArgumentException, because the receiver is no longer registered.
        this.context.registerReceiver(stateReceiver, stateFilter);
        
        // Reports the current state once at construction, before any adapter broadcast arrives.
        this.observer.onHardwareStateChanged(this, getHardwareState());
    }

    /**
     * Periodically pauses and restarts the LE scan during discovery, and reports
     * discovered devices whose RSSI has not been updated for 10 seconds as lost.
     */
    private void pollDiscovery() {
        // A poll that arrives after stopDiscovery has cleared the session is only logged.
        if (!isDiscovering()) {
            logger.e("onDiscoveryPoll unexpected poll while NOT discovering");
            return;
        }
        
        final long pollCount = poller.getPollCount();
        
        // Assuming the count advances by one per poll, the scan is stopped when the count reaches
        // 9 and restarted at 10, which resets the count; the scan therefore rests for one 500 ms
        // interval in each cycle and then starts again.
        if (pollCount == 9) {
            logger.v("onDiscoveryPoll discovery sleeping");
            try {
                getBluetoothAdapter().stopLeScan(leScanCallback);
            } catch (Exception e) {
                // Logged and not rethrown, so the expiry check below still runs on this poll.
                logger.e("onDiscoveryPoll stopLeScan", e.getMessage());
                e.printStackTrace();
            }
        } else if (pollCount == 10) {
            final boolean discovering = getBluetoothAdapter().startLeScan(leScanCallback);
            logger.ve(discovering, "onDiscoveryPoll discovery active", discovering ? "OK" : "FAILED");
            poller.resetPollCount();
        }

        synchronized (discoveryState) {
            // Rechecked under the lock, because stopDiscovery may clear the session between the
            // isDiscovering check above and this point.
            if (discoveryState.activeDiscovery == null) {
                return;
            }

            // Lost devices are collected first and removed afterward, because removing from
            // discoveredParams while iterating it would throw ConcurrentModificationException.
            List<BTLEConnectionParams> lostDevices = new ArrayList<BTLEConnectionParams>();

            for (BTLEConnectionParams params : discoveryState.discoveredParams) {
                long rssiAgeMs = params.getRssiAgeMs();

                // A device whose RSSI age is 10000 ms or more is treated as lost, for example one
                // last updated 10.2 s ago. With a 500 ms poll, a device is dropped at most about
                // half a second after crossing the limit, and its RSSI is set to 0.
                if (rssiAgeMs >= 10000) {
                    params.setRssi(0);
                    lostDevices.add(params);
                }
            }

            for (ConnectionParams params : lostDevices) {
                logger.w("onDiscoveryPoll discovered device lost", params);
                discoveryState.discoveredParams.remove(params);
                // Posted through the session's Handler, so the listener hears of the loss later on
                // that Handler's thread. Once removed, a later scan hit for the same address
                // creates new params and is announced as discovered again.
                discoveryState.activeDiscovery.notifyDeviceLost(params);
            }
        }
    }
    
    @Override
    public Collection<SensorConnection> getSensorConnections(HardwareConnectorTypes.SensorType sensorType) {
        return connectionManager.getSensorConnections(sensorType);
    }

    @Override
    public boolean hasNewData() {
        return connectionManager.hasNewData();
    }

    /**
     * Discovery state shared by all BTLE stacks: the active discovery session,
     * the currently discovered devices and the devices already reported to analytics
     */
    private static class DiscoveryState {

        /**
         * Null when no discovery is running; set only in startDiscovery and cleared only in
         * stopDiscovery.
         */
        DiscoverySession activeDiscovery;

        /**
         * Devices seen in the current session; cleared when a new session starts, not when one
         * stops.
         */
        Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();

        /**
         * Never cleared in this class, so it grows across sessions and stacks; membership depends
         * on BTLEConnectionParams equality.
         */
        Set<BTLEConnectionParams> reportedParams = new HashSet<BTLEConnectionParams>();

    }
    
    /**
     * Discovers devices using the Bluetooth LE scan
     */
    @Override
    public DiscoveryResult.DiscoveryResultCode startDiscovery(final HardwareConnectorTypes.SensorType sensorType, final DiscoveryListener listener) {
        logger.d("discoverDevices", sensorType);

        final HardwareConnectorEnums.HardwareConnectorState hardwareState = getHardwareState();

        // Logs at debug level when the hardware is ready and at error level otherwise.
        logger.de(hardwareState.ready(), "startDiscovery", hardwareState);

        DiscoveryResult.DiscoveryResultCode resultCode;
        
        switch (hardwareState) {
        
            case HARDWARE_READY:
            {
                synchronized (discoveryState) {
                    // This early check avoids starting a scan while another session exists.
                    if (discoveryState.activeDiscovery != null) {
                        logger.e("discoverDevices already discovering");
                        return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }
                
                // startLeScan runs without the lock, so another thread can create a session in the
                // meantime; the second check below handles that by stopping this scan and
                // returning DISCOVERY_ALREADY_IN_PROGRESS.
                boolean isDiscovering = getBluetoothAdapter().startLeScan(leScanCallback);
                 
                logger.de(isDiscovering, "discoverDevices startLeScan", isDiscovering ? "OK" : "FAILED");

                if (isDiscovering) {
                    synchronized (discoveryState) {
                        if (discoveryState.activeDiscovery != null) {
                            getBluetoothAdapter().stopLeScan(leScanCallback);
                            logger.e("discoverDevices already discovering");
                            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                        }
                        // Drops devices left over from the previous session, since stopDiscovery
                        // leaves the set filled.
                        discoveryState.discoveredParams.clear();
                        // The session creates its Handler on the calling thread, so startDiscovery
                        // must run on a thread with a Looper; Handler's no-argument constructor
                        // throws otherwise.
                        discoveryState.activeDiscovery = new DiscoverySession(sensorType, listener);
                        Collection<SensorConnection> connectedSensors = getSensorConnections(sensorType);
                        for (SensorConnection connectedSensor : connectedSensors) {
                            // Connected sensors of the requested type, or of any type for NONE,
                            // are announced at once and added to the set. Later scan hits for
                            // their addresses then update RSSI instead of being announced again.
                            if (connectedSensor.isConnected()) {
                                final ConnectionParams params = connectedSensor.getConnectionParams();
                                if (params.getSensorType() == sensorType
                                        || sensorType == HardwareConnectorTypes.SensorType.NONE) {
                                    discoveryState.activeDiscovery.notifyDeviceDiscovered(params);
                                    discoveryState.discoveredParams.add((BTLEConnectionParams) params);
                                }
                            }
                        }
                    }
                    resultCode = DiscoveryResult.DiscoveryResultCode.SUCCESS;
                    // The poller starts only when a session was created; the FAILED branch creates
                    // no session and starts nothing.
                    poller.start();
                    break;
                } else {
                    resultCode = DiscoveryResult.DiscoveryResultCode.FAILED;
                    break;
                }
            }
            
            case HARDWARE_NOT_ENABLED:
                resultCode = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED;
                break;
                
            case HARDWARE_NOT_SUPPORTED:
                resultCode = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
                break;
        
            default:
                // Any hardware state not handled above is treated as impossible.
                throw new AssertionError("startDiscovery unexpected enum constant " + hardwareState);
        }
        
        return resultCode;
    }
    
    /**
     * Call to cancel an active discovery. Also called internally when the
     * Bluetooth adapter is turning off.
     */
    @Override
    public void stopDiscovery() {
        logger.d("stopDiscovery");
        logger.d("Calling stopLeScan()");
        
        try {
            // Called even when no scan is running; exceptions are logged and swallowed so the
            // session is still cleared and the poller stopped.
            getBluetoothAdapter().stopLeScan(leScanCallback);
        } catch (Exception e) {
            logger.e("stopDiscovery", e.getMessage());
            e.printStackTrace();
        }
        
        synchronized (discoveryState) {
            // Clears the session whichever stack owns it; discoveredParams keeps its contents
            // until the next startDiscovery.
            discoveryState.activeDiscovery = null;
        }
        
        poller.stop();
    }

    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener sensorConnectionListener) {
        logger.i("requestSensorConnection", connectionParams);
        if (connectionParams instanceof BTLEConnectionParams) {
            BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
            return connectionManager.requestSensorConnection(btleConnectionParams, sensorConnectionListener);
        } else {
            // Any other params type is rejected before anything is created.
            throw new IllegalArgumentException("BTLEConnectionParams expected");
        }
    }

    @Override
    @Deprecated
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        connectionManager.requestSensorDisconnection(sensorConnection);
    }

    @Override
    public void disconnectAll() {
        logger.d("resetConnections");
        connectionManager.disconnectAll();
    }

    @Override
    public void shutdown() {
        logger.d("shutdown");
        boolean ownsDiscovery;
        synchronized (discoveryState) {
            // Only the stack that started the shared session stops it, so shutting down one stack
            // leaves another stack's discovery running; stopDiscovery is called after the lock is
            // released.
            ownsDiscovery = discoveryState.activeDiscovery != null && discoveryState.activeDiscovery.owner == this;
        }
        if (ownsDiscovery) {
            stopDiscovery();
        }
        connectionManager.disconnectAll();
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Listens for Bluetooth adapter state changes; stops discovery and interrupts
     * the connections when the adapter is turning off
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields Integer.MIN_VALUE, which falls to the default branch and
                // is logged.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                boolean btleEnabled = false;

                switch (newState) {
                    case BluetoothAdapter.STATE_OFF:
                        logger.i("onReceive STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.i("onReceive STATE_TURNING_OFF");
                        // Only STATE_TURNING_OFF sets the flag, so discovery is stopped and
                        // connections are interrupted while the adapter goes down, not again at
                        // STATE_OFF.
                        btleEnabled = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.i("onReceive STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logger.i("onReceive STATE_TURNING_ON");
                        break;
                    default:
                        logger.e("onReceive UNKNWON_STATE", newState);
                        break;
                }

                if (btleEnabled) {
                    stopDiscovery();
                    connectionManager.interuptAll();
                }

                // Every state broadcast, including unknown states, re-reads the state through
                // BTLEChecker and reports it.
                observer.onHardwareStateChanged(BTLEStack.this, getHardwareState());
            }
        }
    };

    /**
     * An inner class, so owner captures the enclosing stack; all listener calls are posted to
     * handler rather than made directly from the scan callback or the poller.
     */
    private class DiscoverySession {
        
        private final Handler handler = new Handler();

        private final BTLEStack owner = BTLEStack.this;

        private final DiscoveryListener listener;

        private final HardwareConnectorTypes.SensorType sensorType;

        public DiscoverySession(HardwareConnectorTypes.SensorType sensorType, DiscoveryListener listener) {
            this.sensorType = sensorType;
            this.listener = listener;
        }
        
        public HardwareConnectorTypes.SensorType getSensorType() {
            return sensorType;
        }

        public void notifyDeviceDiscovered(final ConnectionParams params) {
            // Null params are rejected before posting, so the listener never receives null from
            // this path.
            if (params == null) throw new IllegalArgumentException();
            
            handler.post(new Runnable() { @Override public void run() { listener.onDeviceDiscovered(params); } });
        }

        public void notifyRssiChanged(final BTLEConnectionParams params) {
            handler.post(new Runnable() {
                // getRssi is read when the Runnable runs, not when it is posted, so the value
                // delivered is whatever the params hold at that moment.
                @Override public void run() { listener.onDiscoveredDeviceRssiChanged(params, params.getRssi()); }
            });
        }
        
        public void notifyDeviceLost(final ConnectionParams params) {
            handler.post(new Runnable() { @Override public void run() { listener.onDiscoveredDeviceLost(params); } });
        }
    }
    
    /**
     * Adds this stack as the source of each connection event before passing it to the
     * Stack.Observer.
     */
    private final BTLEConnectionManager.Observer connectionObserver = new BTLEConnectionManager.Observer() {
        @Override
        public void onDeviceConnecting(SensorConnection sensorConnection) {
            logger.d("<< onDeviceConnecting", sensorConnection);
            observer.onDeviceConnecting(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceConnected(SensorConnection sensorConnection) {
            logger.d("<< onDeviceConnected", sensorConnection);
            observer.onDeviceConnected(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnecting", sensorConnection);
            observer.onDeviceDisconnecting(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnected(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnected", sensorConnection);
            observer.onDeviceDisconnected(BTLEStack.this, sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareFile, String firmwareVersion) {
            logger.d("<< onFirmwareUpdateRequired", firmwareVersion);
            observer.onFirmwareUpdateRequired(BTLEStack.this, sensorConnection, firmwareFile, firmwareVersion);
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Records that map to NONE are ignored before the lock is taken.
            final HardwareConnectorTypes.SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);
         
            if (sensorType == HardwareConnectorTypes.SensorType.NONE) {
                return;
            }
            
            synchronized (discoveryState) {

                // Scan results can still arrive after stopDiscovery; they are logged and dropped.
                if (discoveryState.activeDiscovery == null) {
                    logger.e("onLeScan not discovering");
                    return;
                }

                final HardwareConnectorTypes.SensorType expectedSensorType = discoveryState.activeDiscovery.getSensorType();

                // A NONE session accepts every recognized type; otherwise the types must match
                // exactly, so a session for one type drops records of any other.
                if (expectedSensorType != HardwareConnectorTypes.SensorType.NONE && expectedSensorType != sensorType) {// doesnt pass filter
                    logger.v("onLeScan", sensorType, "does not pass filter", expectedSensorType);
                    return;
                }

                BTLEConnectionParams existing = null;
                // Devices are matched by Bluetooth address, ignoring case, so a repeated
                // advertisement updates the existing entry.
                for (BTLEConnectionParams newDevice : discoveryState.discoveredParams) {
                    if (bluetoothDevice.getAddress().equalsIgnoreCase(newDevice.getBluetoothDevice().getAddress())) {
                        existing = newDevice;
                        break;
                    }
                }

                if (existing != null) {
                    logger.v("onLeScan device already found", existing);
                    // A repeat hit only updates the RSSI and posts an RSSI event; no new
                    // discovered event is sent.
                    existing.setRssi(rssi);

                    discoveryState.activeDiscovery.notifyRssiChanged(existing);
                } else {
                    final BTLEConnectionParams params = new BTLEConnectionParams(bluetoothDevice, sensorType);
                    params.setRssi(rssi);

                    logger.d("onLeScan new device found", params);
                    discoveryState.discoveredParams.add(params);
                    discoveryState.activeDiscovery.notifyDeviceDiscovered(params);

                    // each device is reported to analytics only once
                    if (!discoveryState.reportedParams.contains(params)) {
                        // Analytics receives the product type derived from the advertised name.
                        final ProductType productType = ProductType.fromName(params.getName());
                        GoogleAnalytics.discoveredDevice(context, productType);
                        discoveryState.reportedParams.add(params);
                    }

                }
            }
        }
    };

    private BluetoothAdapter getBluetoothAdapter() {
        // Looked up on every call rather than stored in a field.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter;
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.BTLE;
    }

    /**
     * Maps the BTLE status of the device to the hardware state.
     */
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        final BTLEChecker.BTLEStatus btleStatus = BTLEChecker.checkStatus(context);
        // Both BTLE_NOT_SUPPORTED and BT_NOT_SUPPORTED map to HARDWARE_NOT_SUPPORTED, so callers
        // cannot tell them apart.
        switch (btleStatus) {
            case BTLE_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            case BTLE_NOT_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
            case BTLE_NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            case BT_NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            default:
                throw new AssertionError("Unexpected enum constant " + btleStatus);
        }
    }

    @Override
    public boolean isEnabled() {
        // Re-evaluated through BTLEChecker on each call, so it follows the adapter without waiting
        // for a broadcast.
        return getHardwareState().ready();
    }
    
    private Collection<ConnectionParams> copyDiscoveredParams() {
        synchronized (discoveryState) {
            // The copy is taken under the lock; getDiscoveredConnectionParams then filters it
            // without holding the lock.
            return new ArrayList<ConnectionParams>(discoveryState.discoveredParams);
        }
    }

    @Override
    public boolean isDiscovering() {
        synchronized (discoveryState) {
            return discoveryState.activeDiscovery != null;
        }
    }

    @Override
    public Collection<ConnectionParams> getDiscoveredConnectionParams(HardwareConnectorTypes.SensorType sensorType) {
        final Collection<ConnectionParams> connectionParams = copyDiscoveredParams();
        // NONE returns every discovered params. Because stopDiscovery does not clear the set,
        // results still show the last session after it stops.
        if (sensorType.equals(HardwareConnectorTypes.SensorType.NONE)) {
            return connectionParams;
        }
        
        List<ConnectionParams> connectionParamsBySensorType;
        connectionParamsBySensorType = new ArrayList<ConnectionParams>();
        for (ConnectionParams params : connectionParams) {
            if (params.getSensorType().equals(sensorType)) {
                connectionParamsBySensorType.add(params);
            }
        }
        
        return connectionParamsBySensorType;
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        // The cast is unchecked, so params of another type throw ClassCastException here, while
        // requestSensorConnection throws IllegalArgumentException for them.
        return connectionManager.getSensorConnection((BTLEConnectionParams) connectionParams);
    }

    @Override
    @Deprecated
    public SensorConnection getSensorConnections(ConnectionParams connectionParams) {
        // Delegates to getSensorConnection and shares its casting behavior.
        return getSensorConnection(connectionParams);
    }

}

/*
 * Drives one Android GATT client connection to a single BluetoothDevice through a state machine
 * that polls once per second. It runs from connectGatt() through service discovery to a user
 * disconnect, and on failure it closes the client and retries. Every event passes through
 * dispatchEvent, which picks a per-state handler from the state read under the stateHolder lock:
 * the connect request sent at construction, each poll, a user disconnect, or a GATT callback.
 * Handlers move on through gotoState, enterRecovering or the disconnect helpers. GATT callbacks
 * are checked against the current client and then reposted to callbackHandler, so state changes
 * and observer notifications run on the looper of the thread that built the instance. A static
 * ConnectLock lets only one instance connect and discover at a time.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Implements the BTLE GATT state machine to connect to a BTLE device.
 * <pre>
 * FYI, these Gatt & Android Bluetooth APIs are called by the state machine...
 * 
 *   BluetoothGatt BluetoothDevice.connectGatt(context, false, mBluetoothGattCallback)
 *   Begins a GATT connection to a device, with the given callbacks, on the specified context. 
 *   onConnectionStateChange (BluetoothGatt gatt, int status, int newState) of the Callback used to call back
 *   #STATE_CONNECTED state or #STATE_DISCONNECTED state.
 *   
 *   boolean BluetoothGatt.discoverServices()
 *   Discover available services on a remote GATT server that we've connected to. 
 *   Discovery begins only once the connection with the GATT server has been established.
 *   onServicesDiscovered() callback receives the results.
 * 
 *   boolean BluetoothGatt.disconnect()
 *   Initiates a disconnect with the remote device that this GATT profile refers to. 
 *   This may only be called with an up and running BluetoothGatt client, not if connectGatt() has just been called.
 *  
 *   void BluetoothGatt.close()
 *   After closing a GATT client, e.g. calling disconnect(), if a new client is needed the caller must create a new client 
 *   using BluetoothDevice.connectGatt() then discover services again after a connection (if you are connected).
 *</pre>
 */
class BTLEGattSM
{
    /////////////////////////////////////////////////////////////////////////////////////
    // only one BTLEGattSM can connect at a time
    /////////////////////////////////////////////////////////////////////////////////////

    private static final ConnectLock sConnectLock = new ConnectLock();

    /**
     * Process-wide gate shared by all instances; the holder keeps it from its first poll in
     * WAIT_CONNECT until it reaches CONNECTED_DISCOVERED, RECOVERING or USER_DISCONNECTING.
     */
    private static class ConnectLock
    {
        /**
         * Instance currently allowed to connect, or null when the gate is free.
         */
        private BTLEGattSM owner;

        /**
         * Wall-clock time in ms when the current owner first took the gate; repeat calls from the
         * owner do not move it.
         */
        private long ownerSince;

        /**
         * Grants the gate when it is free and re-grants it to the current owner. Other callers are
         * refused while the owner has held it for under 30000 ms; after that the caller takes it
         * over. For example, if A took it at 0 s, B is refused at 10 s but takes it at 31 s, so an
         * owner that never releases blocks others for at most 30 s.
         */
        synchronized boolean tryAcquire(BTLEGattSM connecter)
        {
            if (owner == null)
            {
                owner = connecter;
                ownerSince = System.currentTimeMillis();
            } else if (owner.equals(connecter))
            {
                return true;
            } else if ((System.currentTimeMillis() - ownerSince) < 30000)
            {
                return false;
            } else
            {
                owner = connecter;
                ownerSince = System.currentTimeMillis();
            }

            return true;
        }

        /**
         * Only the current owner can clear the gate. A release by any other instance, or while the
         * gate is free, changes nothing.
         */
        synchronized void release(BTLEGattSM connecter)
        {
            if (connecter.equals(owner))
            {
                owner = null;
                ownerSince = 0;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // BTLEGattSM that owns the workaround LE scan
    /////////////////////////////////////////////////////////////////////////////////////

    private static final Object     sStaticLock = new Object();

    /**
     * Guarded by sStaticLock; stopWorkaroundScan stops the LE scan only when this instance is
     * recorded here, and clears the entry first.
     */
    private static BTLEGattSM    sScanOwner  = null;

    /////////////////////////////////////////////////////////////////////////////////

    private final Logger                      log;

    /**
     * Receives every notification posted through callbackHandler, in posting order, on the looper
     * thread that created this instance.
     */
    public interface Observer
    {
        /** Called when remote device is GATT CONNECTING */
        void onDeviceConnecting();
        
        /** Called when remote device is GATT CONNECTED & DISCOVERED */
        void onDeviceConnected();

        /** Called every second whilst remote device is GATT CONNECTED & DISCOVERED */
        void onConnectedPoll(long pollCount);
        
        /** Called when remote device is GATT DISCONNECTING */
        void onDeviceDisconnecting();

        /** Called when remote device is GATT DISCONNECTED */
        void onDeviceDisconnected();

        /** Called when a device error is encountered */
        void onDeviceError(SensorConnectionError error);
        
        /** Called when characteristic value has changed */
        void onCharacteristicChanged(BTLECharacteristic characteristic);

        /** Called when characteristic read */
        void onCharacteristicRead(BTLECharacteristic characteristicUuid, boolean success);

        /** Called when characteristic write */
        void onCharacteristicWrite(BTLECharacteristic characteristicUuid, boolean success);

        /** Called when a descriptor is read. */
        void onDescriptorRead(BTLEDescriptor descriptor, boolean success);

        /** Called when a descriptor is written. */
        void onDescriptorWrite(BTLEDescriptor descriptor, boolean success);

        /**
         * Called only for RSSI reads that report GATT_SUCCESS, after requestRssiMeasurement.
         */
        void onReadRemoteRssi(int rssi);
        
        /** Called when remote services are discovered. */
        void onServicesDiscovered(List<BTLEService> services, boolean success);
    }

    // --------------------------------------------------------------
    // States & Events
    // --------------------------------------------------------------

    public enum State
    {
        NULL, 
        /**
         * Polling once per second for Bluetooth and the connect gate before calling connectGatt.
         */
        WAIT_CONNECT, 
        CONNECTING, 
        /**
         * Waiting for onServicesDiscovered after discoverServices() was accepted.
         */
        DISCOVERING, 
        CONNECTED_DISCOVERED, 
        USER_DISCONNECTING, 
        /**
         * Final state: the client is closed and polling has stopped, so every event is only
         * logged.
         */
        USER_DISCONNECTED,
        /**
         * Counting down recoveryTime polls after an error before going back to WAIT_CONNECT.
         */
        RECOVERING
    };

    private enum Event
    {
        USER_CONNECT, 
        /**
         * Connected callback with GATT_SUCCESS.
         */
        GATT_CONN_OK, 
        /**
         * Connected callback with any other status, carried as the Integer payload.
         */
        GATT_CONN_NOK, 
        GATT_DISCONN_OK, 
        GATT_DISCONN_NOK,
        GATT_SERVICES_DISCOVERED, 
        /**
         * Sent by pollRunnable about once per second while polling is active.
         */
        POLL, 
        USER_DISCONNECT
    };

    // --------------------------------------------------------------
    // State Holder is guarded by stateHolder for thread safety
    // --------------------------------------------------------------

    private static class StateHolder
    {
        /**
         * Starts at NULL; the constructor's USER_CONNECT moves it to WAIT_CONNECT at once.
         */
        State state         = State.NULL;

        /**
         * Counts events seen by incrementEventCount since the current state was entered, and
         * gotoState resets it to 0. Polls come once per second, so the per-state timeouts compare
         * this count with a number of seconds.
         */
        long  eventCount    = 0;

        /**
         * Time in ms when the current state was entered; gotoState uses it to report how long the
         * state being left lasted.
         */
        long  stateEnteredTime;

        /**
         * Current GATT client, or null when none is open. setGatt asserts this is null before
         * storing a new client, so the old one must be closed and cleared before the next
         * connectGatt.
         */
        BluetoothGatt gatt;

        /**
         * Number of polls spent in RECOVERING before reconnecting. interrupt can set it for one
         * recovery, and the RECOVERING timeout puts it back to 10.
         */
        int recoveryTime         = 10;

        /**
         * Set by requestGattRefresh; read and cleared together under the lock by the next
         * connectGatt in WAIT_CONNECT.
         */
        public boolean refreshPending;
        
        StateHolder()
        {
            this.stateEnteredTime = System.currentTimeMillis();
        }
    }

    /**
     * Both the lock and the store for all mutable state that other threads may read through
     * getState, getGatt and the recovery-time accessors.
     */
    private final StateHolder                 stateHolder = new StateHolder();

    // --------------------------------------------------------------
    // Members
    // --------------------------------------------------------------

    private final Context                             context;

    private final BluetoothDevice             device;

    private final Observer               observer;

    /**
     * Both handlers bind to the looper of the constructing thread, so that thread must have a
     * Looper. pollHandler carries only the poll timer, so clearing its queue never drops observer
     * callbacks.
     */
    private final Handler                     pollHandler = new Handler();
    /**
     * Runs observer notifications and reposted GATT callbacks one at a time, in the order they
     * were posted.
     */
    private final Handler                     callbackHandler = new Handler();

    // --------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------

    public BTLEGattSM(Context context, BluetoothDevice device, Observer observer)
    {
        this.context  = context;
        this.device   = device;
        this.observer = observer;

        log = new Logger(BTLEGattSM.class.getSimpleName() + " " + device.getName());
        log.i("alloc-construct");

        // Starts the machine: NULL accepts USER_CONNECT by moving to WAIT_CONNECT, which schedules
        // the first poll one second later and posts onDeviceConnecting.
        dispatchEvent(Event.USER_CONNECT);
    }

    @Override
    protected void finalize() throws Throwable
    {
        log.i("alloc-finalize");
        super.finalize();
    }

    // --------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------

    public State getState()
    {
        synchronized (stateHolder)
        {
            return stateHolder.state;
        }
    }

    /**
     * Requests a user disconnect. From WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED
     * or RECOVERING this calls disconnect() without close() and waits in USER_DISCONNECTING for
     * the disconnect callback or 10 polls. After that the client is closed and polling stops.
     */
    public void disconnect2()
    {
        log.i(">> disconnect");

        dispatchEvent(Event.USER_DISCONNECT);
    }

    public void interrupt() {
        interrupt(3);
    }
    
    /**
     * Forces a reconnect from any state except RECOVERING. It logs the caller's stack, stores
     * recoveryTime, disconnects and closes the client at once, then enters RECOVERING, which waits
     * that many polls before going back to WAIT_CONNECT. With the default of 3, polls 1 and 2 only
     * repeat the disconnect step and poll 3 returns to WAIT_CONNECT, about 3 s later.
     */
    public void interrupt(int recoveryTime) {
        log.i("interupt", recoveryTime);
        // Refused while already recovering, which leaves the running countdown and its length as
        // they are.
        if (getState() != State.RECOVERING) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stack) {
                log.i("interupt", element.getClassName(), element.getMethodName());
            }
            setRecoveryTime(recoveryTime);
            disconnectAndClose(true, true);
            enterRecovering(SensorConnectionError.BTLE_INTERUPTED);
        } else {
            log.w("interupt cannot interrupt in RECOVERING");
        }
    }

    // --------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------

    private long incrementEventCount()
    {
        // Increments the per-state counter and sets the log prefix to "STATE count". getState
        // enters the stateHolder monitor again, which works because Java monitors are reentrant.
        synchronized (stateHolder)
        {
            stateHolder.eventCount += 1;

            log.setPrefix(getState().toString() + " " + Long.toString(stateHolder.eventCount));

            return stateHolder.eventCount;
        }
    }

    private void dispatchEvent(Event event)
    {
        dispatchEvent(event, null);
    }

    private void dispatchEvent(Event event, Object payload)
    {
        // The state is read once under the lock and the handler runs outside it, so each event is
        // handled by the state that held at dispatch time.
        final State state = getState();

        // Polls arrive every second, so they are left out of the debug log.
        if (event != Event.POLL)
        {
            log.d("handleEvent", event, "in", state);
        }

        switch (state)
        {
        case NULL:
            handleNull(event, payload);
            break;
        case WAIT_CONNECT:
            handleWaitConnect(event, payload);
            break;
        case CONNECTING:
            handleConnecting(event, payload);
            break;
        case DISCOVERING:
            handleDiscovering(event, payload);
            break;
        case CONNECTED_DISCOVERED:
            handleConnectedDiscovered(event, payload);
            break;
        case USER_DISCONNECTING:
            handleUserDisconnecting(event, payload);
            break;
        case USER_DISCONNECTED:
            handleUserDisconnected(event, payload);
            break;
        case RECOVERING:
            handleRecovering(event, payload);
            break;
        }
    }

    /**
     * Before the machine starts, only USER_CONNECT moves it on and POLL only counts. Any other
     * event ends the dispatch with an AssertionError.
     */
    private void handleNull(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            gotoState(State.WAIT_CONNECT);
            break;
        case GATT_CONN_OK:
            throwUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            throwUnexpectedEvent(event);
            break;
        case GATT_DISCONN_OK:
            throwUnexpectedEvent(event);
            break;
        case GATT_DISCONN_NOK:
            throwUnexpectedEvent(event);
            break;
        case GATT_SERVICES_DISCOVERED:
            throwUnexpectedEvent(event);
            break;
        case POLL:
            incrementEventCount();
            break;
        case USER_DISCONNECT:
            throwUnexpectedEvent(event);
            break;
        }
    }

    /**
     * Waiting to open a client. Each poll retries while Bluetooth is on and the connect gate can
     * be taken, so an instance refused by the gate tries again a second later.
     */
    private void handleWaitConnect(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            incrementEventCount();
            if (isBluetoothEnabled())
            {
                // The gate stays held from here until the state reaches CONNECTED_DISCOVERED,
                // RECOVERING or USER_DISCONNECTING, so it covers both connection and discovery.
                if (sConnectLock.tryAcquire(this))
                {
                    log.d("sConnectLock: Allowed to connect");

                    try
                    {
                        // autoConnect is false, so this is a direct connection attempt; its
                        // outcome arrives later through gattCallback.onConnectionStateChange.
                        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);

                        if (gatt != null)
                        {
                            log.i(">> GATT connectGatt() OK");
                            
                            boolean refresh = false;
                            
                            synchronized (stateHolder)
                            {
                                // The request is consumed even if the refresh call below fails, so
                                // each requestGattRefresh affects at most one connection.
                                refresh = stateHolder.refreshPending;
                                stateHolder.refreshPending = false;
                            }
                            
                            if (refresh) {
                                log.i(">> GATT refreshGatt()");
                                // Runs on the new client before it is stored and before any
                                // connection callback is dispatched.
                                boolean result = refreshGatt2(gatt);
                                log.ie(result, ">> GATT refreshGatt()", result);
                            }

                            // Callbacks are accepted only from the client stored here, because
                            // every gattCallback method compares against getGatt().
                            setGatt(gatt);

                            gotoState(State.CONNECTING);
                        }
                        else
                        {
                            log.e(">> GATT connectGatt() FAILED");
                            setGatt(null);
                            enterRecovering(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
                        }
                    }
                    catch (Exception e)
                    {
                        log.e(">> GATT connectGatt() THREW EXCEPTION");
                        e.printStackTrace();
                        setGatt(null);
                        // Any exception from connectGatt counts as a failed attempt. Recovery
                        // returns to WAIT_CONNECT after the recovery time.
                        enterRecovering(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
                    }
                }
                else
                {
                    log.v("sConnectLock: Cannot connect at this time");
                }
            }
            else
            {
                // Nothing changes state here, so the machine stays in WAIT_CONNECT and checks
                // again on the next poll.
                log.e("Bluetooth not enabled");
            }
            break;
        case USER_DISCONNECT:
            // No client exists yet, so disconnectAndClose only logs a warning. No callback can
            // then match getGatt(), and USER_DISCONNECTING ends on its 10-poll timeout.
            startUserDisconnect();
            break;
        }
    }

    /**
     * Waiting for the connection callback after connectGatt. A successful connect starts
     * discovery. A failed connect, any disconnect, or 20 polls without a result (about 20 s) leads
     * to RECOVERING.
     */
    private void handleConnecting(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            BluetoothGatt gatt = getGatt();
            if (gatt != null)
            {
                // discoverServices only starts discovery; the result comes back through
                // onServicesDiscovered as GATT_SERVICES_DISCOVERED.
                boolean discOk = gatt.discoverServices();

                if (discOk)
                {
                    log.i(">> GATT discoverServices() OK");
                    gotoState(State.DISCOVERING);
                }
                else
                {
                    log.e(">> GATT discoverServices() FAIL");
                    enterRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
                }
            }
            else
            {
                log.e("Cant discover. Unexpected missing BluetoothGatt");
                enterRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
            }
            break;
        case GATT_CONN_NOK:
            // The payload is the GATT status that onConnectionStateChange attached to
            // GATT_CONN_NOK; GattStatusMapper turns it into the error passed to the observer.
            SensorConnectionError error = GattStatusMapper.toConnectionError((int) payload);
            enterRecovering(error);
            break;
        case GATT_DISCONN_OK:
            enterRecovering(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;
        case GATT_DISCONN_NOK:
            enterRecovering(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            long eventCount = incrementEventCount();
            // eventCount counts polls since entering CONNECTING, so this fires on the 20th poll.
            // Every 5th poll before that, such as the 5th, 10th and 15th, only logs progress.
            if (eventCount >= 20)
            {
                log.e(getState(), "TIMEOUT");
                enterRecovering(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
            }
            else if ((eventCount % 5) == 0)
            {
                log.d("Still connecting...");
            }
            break;
        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    /**
     * Waiting for the service discovery callback. Any connection callback, or 20 polls without
     * results, goes to RECOVERING with the matching error.
     */
    private void handleDiscovering(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_DISCONN_OK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_DISCONN_NOK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_SERVICES_DISCOVERED:
            // Moves on whatever the discovery status was; the status reaches the observer only as
            // the success flag of onServicesDiscovered.
            gotoState(State.CONNECTED_DISCOVERED);
            break;
        case POLL:
            long eventCount = incrementEventCount();
            if (eventCount >= 20)
            {
                log.e(getState(), "TIMEOUT");
                enterRecovering(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
            }
            else if ((eventCount % 5) == 0)
            {
                log.d("Still discovering...");
            }
            break;
        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    /**
     * Steady state: each poll forwards its count to the observer, and any connection or
     * disconnection callback counts as a lost connection.
     */
    private void handleConnectedDiscovered(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_DISCONN_OK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_DISCONN_NOK:
            enterRecovering(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            // Captured as final so the posted runnable reports this poll's count even if more
            // polls run before it.
            final long count = incrementEventCount();
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onConnectedPoll(count);
                }
            });
            break;
        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    /**
     * Waits for the disconnect requested by startUserDisconnect. Either disconnect callback, or
     * the 10th poll (about 10 s), closes the client and ends in USER_DISCONNECTED.
     */
    private void handleUserDisconnecting(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_OK:
            enterUserDisconnected();
            break;
        case GATT_DISCONN_NOK:
            enterUserDisconnected();
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            long eventCount = incrementEventCount();
            if (eventCount >= 10)
            {
                log.e(getState(), "TIMEOUT");
                enterUserDisconnected();
            }
            else if ((eventCount % 5) == 0)
            {
                log.d("Still disconnecting...");
            }
            break;
        case USER_DISCONNECT:
            logUnexpectedEvent(event);
            break;
        }
    }

    /**
     * Polling has stopped and no client remains, so any event arriving here is only logged.
     */
    private void handleUserDisconnected(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            logUnexpectedEvent(event);
            break;
        case USER_DISCONNECT:
            logUnexpectedEvent(event);
            break;
        }
    }

    /**
     * Holds off reconnecting for recoveryTime polls. Each poll before the limit calls disconnect()
     * again on the client, if one is still open, without closing it. The poll that reaches the
     * limit closes the client, returns to WAIT_CONNECT and restores the default of 10.
     */
    private void handleRecovering(Event event, Object payload)
    {
        switch (event)
        {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;
        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_DISCONN_OK:
            // Expected result of the disconnect() calls made while recovering, so it is dropped
            // without logging.
            break;
        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;
        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;
        case POLL:
            long eventCount = incrementEventCount();
            if (eventCount >= getRecoveryTime())
            {
                log.e(getState(), "TIMEOUT");
                disconnectAndClose(true, true);
                gotoState(State.WAIT_CONNECT);
                setRecoveryTime(10);
            }
            else
            {
                disconnectAndClose(true, false);
            }
            break;
        case USER_DISCONNECT:
            // Stops the LE scan only if this instance is its recorded owner; the disconnect then
            // proceeds as in the other states.
            stopWorkaroundScan();
            startUserDisconnect();
            break;
        }
    }

    // ----------------------------------------------------------------------------

    private void gotoState(final State state)
    {   
        State oldState;
        long  stateDuration = 0;
        
        // The state, counter reset and entry timestamp change together under the lock, so readers
        // never see a new state paired with the old count.
        synchronized (stateHolder)
        {
            oldState = stateHolder.state;

            if (oldState != state)
            {
                long now = System.currentTimeMillis();
                
                log.i("gotoState", oldState, ">>", state);

                stateHolder.state      = state;
                stateHolder.eventCount = 0;
                stateDuration          = now - stateHolder.stateEnteredTime;
                stateHolder.stateEnteredTime = now;
                
                log.setPrefix(getState().toString() + " 0");
            }
        }

        // Runs even when the state is unchanged, so every call restarts the one-second poll timer
        // from now.
        schedulePoll();

        // Releasing on these states ends this instance's connection attempt and lets another
        // instance connect; release has no effect if the gate belongs to another instance.
        if (state.equals(State.CONNECTED_DISCOVERED) || state.equals(State.RECOVERING) || state.equals(State.USER_DISCONNECTING))
        {
            log.d("sConnectLock: release");
            sConnectLock.release(this);
        }
        
        if (state.equals(State.USER_DISCONNECTED))
        {
            // Drops any poll still queued. schedulePoll above posted nothing for this state, so
            // polling stops here.
            pollHandler.removeCallbacksAndMessages(null);
            System.gc();
        }

        // Observers and analytics hear only about real changes; calling gotoState with the current
        // state only restarts the poll.
        if (oldState != state)
        {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (state)
                    {
                        case NULL:
                        case CONNECTING:
                        case DISCOVERING:
                            // ignore
                            break;
                            
                        case WAIT_CONNECT:
                            // WAIT_CONNECT and RECOVERING both report onDeviceConnecting, so to
                            // the observer a retry looks like a new connection attempt.
                            observer.onDeviceConnecting();
                            break;
                            
                        case CONNECTED_DISCOVERED:
                            observer.onDeviceConnected();
                            break;
                            
                        case USER_DISCONNECTING:
                            observer.onDeviceDisconnecting();
                            break;
                            
                        case USER_DISCONNECTED:
                            observer.onDeviceDisconnected();
                            break;
                            
                        case RECOVERING:
                            observer.onDeviceConnecting();
                            break;
                            
                        default:
                            throw new AssertionError("Unexpected enum constant " + state);
                    }
                }
            });
            
            // Reports the time, in ms, spent in the state being left, tagged with that state's
            // name.
            GoogleAnalytics.btConnectionStateTimes(context, oldState.toString(), stateDuration);
        }
    }

    /**
     * Each run dispatches one POLL and then reschedules. Polls therefore continue every second
     * until a handler reaches USER_DISCONNECTED, where schedulePoll posts nothing.
     */
    private final Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            dispatchEvent(Event.POLL);
            schedulePoll();
        }
    };

    private void schedulePoll()
    {
        // Clearing the queue first keeps at most one poll pending, even when both gotoState and
        // pollRunnable schedule during the same run.
        pollHandler.removeCallbacksAndMessages(null);

        if (!getState().equals(State.USER_DISCONNECTED))
        {
            pollHandler.postDelayed(pollRunnable, 1000);
        }
    }

    /**
     * disconnect() asks for the link to drop and reports back through onConnectionStateChange.
     * close() releases the client and clears it, after which its callbacks fail the getGatt()
     * check. With no client, both steps are skipped.
     */
    private void disconnectAndClose(boolean disconnect, boolean close)
    {
        BluetoothGatt gatt = getGatt();

        if (gatt != null)
        {
            if (disconnect)
            {
                log.i(">> GATT disconnect()");
                gatt.disconnect();
            }

            if (close)
            {
                log.i(">> GATT close()");
                gatt.close();
                setGatt(null);
            }
        }
        else
        {
            log.w("doGattDisconnectClose: BluetoothGatt is null");
        }
    }

    private void enterUserDisconnected()
    {
        // Closes after disconnecting, so the client is cleared before polling stops in
        // USER_DISCONNECTED.
        disconnectAndClose(true, true);
        gotoState(State.USER_DISCONNECTED);
    }

    private void startUserDisconnect()
    {
        // Only disconnects here; the client is closed later by enterUserDisconnected, once the
        // disconnect is reported or times out.
        disconnectAndClose(true, false);
        gotoState(State.USER_DISCONNECTING);
    }

    private void enterRecovering(final SensorConnectionError error)
    {
        // The state change is posted before the error, so the observer gets onDeviceConnecting
        // (when the state actually changed) and then onDeviceError.
        gotoState(State.RECOVERING);

        callbackHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                observer.onDeviceError(error);
            }
        });
    }

    private void stopWorkaroundScan()
    {
        synchronized (sStaticLock)
        {
            // Only the recorded owner may stop the scan. Clearing the owner under sStaticLock
            // means a second call for the same scan returns here.
            if (!equals(sScanOwner))
                return;
            
            sScanOwner = null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
        {
            log.d("doStopWorkaroundScan stopping scan");
            bluetoothAdapter.stopLeScan(leScanCallback);

        }
        else
        {
            log.e("doStopWorkaroundScan BT is not enabled");
        }
    }

    private boolean isBluetoothEnabled()
    {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A missing adapter counts the same as Bluetooth being off.
        return ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled());
    }

    private void logUnexpectedEvent(Event event)
    {
        log.e("Unexpected event", event, "in state", getState());
    }

    private void throwUnexpectedEvent(Event event)
    {
        // Called only from the NULL handler; it ends the dispatch with an AssertionError naming
        // the event and the state.
        throw new AssertionError("Unexpected event " + event + " in state " + getState());
    }

    public BluetoothGatt getGatt()
    {
        synchronized (stateHolder)
        {
            // Null before the first connectGatt and after close, until a new client is stored.
            return stateHolder.gatt;
        }
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    private void setGatt(BluetoothGatt gatt)
    {
        synchronized (stateHolder)
        {
            // Storing a client while another is still held fails the assertion; clearing with null
            // is always allowed.
            if (gatt != null)
            {
                Assert.assertNull(stateHolder.gatt);
            }

            stateHolder.gatt = gatt;
        }
    }

    public boolean isConnectedDiscovered()
    {
        return getState() == State.CONNECTED_DISCOVERED;
    }

    // --------------------------------------------------------------
    // BluetoothAdapter.LeScanCallback - workaround scan
    // --------------------------------------------------------------

    /**
     * Device scan callback.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice btDevice, int rssi, byte[] scanRecord)
        {
        };
    };

    // --------------------------------------------------------------
    // BluetoothGattCallback
    // --------------------------------------------------------------

    /**
     * GATT client callbacks
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Each callback first compares the reporting client with the current one, so late
            // callbacks from a client that was already closed or replaced are dropped. While no
            // client is held, this check also fails.
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onCharacteristicChanged unexpected GATT");
                return;
            }

            // Characteristics for which BTLECharacteristic.create returns null are logged and not
            // passed to the observer.
            final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

            if (btleCharacteristic == null)
            {
                log.e("<< GATT onCharacteristicChanged characteristic not supported", characteristic.getUuid());
                return;
            }

            // The wrapper is built on the calling thread, and only the observer call is posted.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    log.v("<< GATT onCharacteristicChanged", btleCharacteristic);
                    observer.onCharacteristicChanged(btleCharacteristic);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onCharacteristicRead unexpected GATT");
                return;
            }

            final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

            if (btleCharacteristic == null)
            {
                log.e("<< GATT onCharacteristicRead characteristic not supported", characteristic.getUuid());
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any status other than GATT_SUCCESS reaches the observer as success false,
                    // with the status logged in readable form.
                    boolean succeeded = (status == BluetoothGatt.GATT_SUCCESS);
                    
                    if (succeeded){
                        log.v("<< GATT onCharacteristicRead", btleCharacteristic);
                    } else {
                        log.e("<< GATT onCharacteristicRead", GattStatusFormatter.statusToString(status), btleCharacteristic);
                    }
                    
                    observer.onCharacteristicRead(btleCharacteristic, succeeded);
                }
            });
        };

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onCharacteristicWrite unexpected GATT");
                return;
            }

            final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

            if (btleCharacteristic == null)
            {
                log.e("<< GATT onCharacteristicWrite characteristic not supported", characteristic.getUuid());
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean succeeded = (status == BluetoothGatt.GATT_SUCCESS);
                    
                    if (succeeded){
                        log.v("<< GATT onCharacteristicWrite", btleCharacteristic);
                    } else {
                        log.e("<< GATT onCharacteristicWrite", GattStatusFormatter.statusToString(status), btleCharacteristic);
                    }
                    
                    observer.onCharacteristicWrite(btleCharacteristic, succeeded);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            if (gatt.equals(getGatt()))
            {
                log.i("<< GATT onConnectionStateChange", GattStatusFormatter.statusToString(status), GattStatusFormatter.connectionStateToString(newState));

                // Only the mapping to events is posted, so dispatchEvent runs on the handler's
                // thread like the polls. New states other than connected and disconnected produce
                // no event.
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newState == BluetoothProfile.STATE_CONNECTED)
                        {
                            if (status == BluetoothGatt.GATT_SUCCESS)
                            {
                                dispatchEvent(Event.GATT_CONN_OK);
                            }
                            else
                            {
                                // The failing status travels as the payload, which
                                // handleConnecting maps into a connection error.
                                dispatchEvent(Event.GATT_CONN_NOK, status);
                            }
                        }
                        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                        {
                            if (status == BluetoothGatt.GATT_SUCCESS)
                            {
                                dispatchEvent(Event.GATT_DISCONN_OK);
                            }
                            else
                            {
                                // Carries no payload. CONNECTING, DISCOVERING,
                                // CONNECTED_DISCOVERED and USER_DISCONNECTING treat it exactly
                                // like GATT_DISCONN_OK, while RECOVERING logs it and ignores
                                // GATT_DISCONN_OK.
                                dispatchEvent(Event.GATT_DISCONN_NOK);
                            }
                        }
                    }
                });
            }
            else
            {
                log.e("<< GATT onConnectionStateChange unexpected GATT", GattStatusFormatter.statusToString(status), GattStatusFormatter.connectionStateToString(newState));
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onDescriptorRead unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the characteristic callbacks, the wrapper is built inside the posted
                    // runnable, so an unsupported descriptor is logged on the handler thread.
                    final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);
                    
                    if (btleDescriptor != null) {
                        boolean succeeded = (status == BluetoothGatt.GATT_SUCCESS);
                        log.ve(succeeded, "<< GATT onDescriptorRead", btleDescriptor);
                        observer.onDescriptorRead(btleDescriptor, succeeded);
                    } else {
                        log.e("<< GATT onDescriptorRead descriptor not supported", descriptor.getUuid());
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onDescriptorWrite unexpected GATT");
                return;
            }

            final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);

            if (btleDescriptor != null)
            {
                // The success flag is computed and logged on the calling thread; only the observer
                // call is posted.
                final boolean succeeded = (status == BluetoothGatt.GATT_SUCCESS);
                
                if (succeeded) {
                    log.v("<< GATT onDescriptorWrite OK");
                } else {
                    log.e("<< GATT onDescriptorWrite FAILED", GattStatusFormatter.statusToString(status));
                }
                
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onDescriptorWrite(btleDescriptor, succeeded);
                    }
                });
            }
            else
            {
                log.e("<< GATT onDescriptorWrite descriptor not supported", descriptor.getUuid());
            }
        }

        // Callback reporting the RSSI for a remote device connection. 
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onReadRemoteRssi unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean succeeded = (status == BluetoothGatt.GATT_SUCCESS);
                    
                    log.ve(succeeded, "<< GATT onReadRemoteRssi", GattStatusFormatter.statusToString(status), rssi);
                    
                    // Failed RSSI reads are logged but never reported to the observer.
                    if (succeeded) {
                        observer.onReadRemoteRssi(rssi);
                    }
                }
            });
        }
        
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            if (!gatt.equals(getGatt()))
            {
                log.e("<< GATT onServicesDiscovered unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The state moves to CONNECTED_DISCOVERED first, but gotoState only posts
                    // onDeviceConnected. The observer therefore receives onServicesDiscovered
                    // below before onDeviceConnected.
                    dispatchEvent(Event.GATT_SERVICES_DISCOVERED);

                    List<BluetoothGattService> btServices = gatt.getServices();
                    List<BTLEService> services = new ArrayList<BTLEService>();

                    // Services for which BTLEService.create returns null are left out. The list
                    // can therefore be empty while the status still reports success.
                    for (BluetoothGattService btService : btServices)
                    {
                        BTLEService btleService = BTLEService.create(btService);
                        log.i("Service found ", btleService);
                        if (btleService != null)
                        {
                            services.add(btleService);
                        }
                        else
                        {
                            log.w("onServicesDiscovered unknown service", btService.getUuid());
                        }
                    }

                    boolean discoveryOk = (status == BluetoothGatt.GATT_SUCCESS);
                    log.ve(discoveryOk, "<< GATT onServicesDiscovered", GattStatusFormatter.statusToString(status), services.size(), "services");
                    observer.onServicesDiscovered(services, discoveryOk);
                }
            });
        }
    };

    // ---------------------------------------------------------------------------------------------

    private long getRecoveryTime()
    {
        synchronized (stateHolder)
        {
            return stateHolder.recoveryTime;
        }
    }

    /**
     * Counted in polls, about one per second; the new value is used at the next RECOVERING poll
     * comparison.
     */
    void setRecoveryTime(int seconds) {
        log.d("setRecoveryTime", seconds);
        
        synchronized (stateHolder)
        {
           stateHolder.recoveryTime = seconds;
        }
    }

    /**
     * Sends a request only when a client exists; the value comes back through onReadRemoteRssi.
     */
    void requestRssiMeasurement()
    {
        BluetoothGatt gatt = getGatt();
        
        if (gatt != null)
        {
            boolean readRemoteRssi = gatt.readRemoteRssi();
            
            log.de(readRemoteRssi, "requestRssiMeasurement readRemoteRssi", readRemoteRssi ? "OK" : "FAILED");
        }
    }
    
    public Context getContext(){
        return context;
    }

    /**
     * @return true if the device was successfully refreshed
     */
    private static boolean
    refreshGatt2(BluetoothGatt gatt)
    {
        // Stays false when the method cannot be found or invoked, or when the call throws.
        boolean result = false;

        try {

            // The refresh method is looked up by name through reflection and invoked with no
            // arguments; its Boolean result is unboxed as the return value.
            Method localMethod = gatt.getClass().getMethod("refresh");

            if (localMethod != null)

            {
                result = ((Boolean) localMethod.invoke(gatt)).booleanValue();

            }

        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only marks the request. It takes effect at the next connectGatt in WAIT_CONNECT, so a live
     * connection is not refreshed until it reconnects, for example after interrupt.
     */
    public void requestGattRefresh()
    {
        synchronized (stateHolder)
        {
            stateHolder.refreshPending = true;
        }
    }

}

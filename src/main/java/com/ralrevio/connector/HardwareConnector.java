package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes requests to the BTLE and ANT stacks and relays their events to one Callback on the
 * constructing thread's Looper.
 */
public class HardwareConnector {

    private static final Logger log = new Logger(HardwareConnector.class);

    private static class ConnectorState {
        /**
         * Delay in milliseconds between data-check ticks.
         */
        long sampleRate = 500;
        boolean sampleTimerDataCheck = false;
        /**
         * Starts true; shutdown() sets it false once and nothing sets it back.
         */
        boolean initialized = true;
    }

    /**
     * Used only by the data-check timer. shutdown() clears it to stop that loop.
     */
    private final Handler handler = new Handler();

    private final Context appContext;

    private final Callback callback;

    private final Stack btleStack;

    private final Stack antStack;

    private final ConnectorState state = new ConnectorState();

    private final Stack.Observer observer = new Stack.Observer() {

        // This handler shadows the outer one. Its runnables are not removed by shutdown(), so
        // callbacks already posted still run.
        private final Handler handler = new Handler();

        @Override
        public void onDeviceConnecting(Stack stack, final SensorConnection connection) {
            log.d("<< onDeviceConnecting", connection);
        }

        @Override
        public void onDeviceConnected(Stack stack, final SensorConnection connection) {
            log.d("<< onDeviceConnected", connection);
            // Each connection restarts the data-check timer from zero, because scheduleDataCheck()
            // first removes any pending tick.
            scheduleDataCheck();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.connectedSensor(connection);
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(Stack stack, final SensorConnection connection) {
            log.d("<< onDeviceDisconnecting", connection);

        }

        @Override
        public void onDeviceDisconnected(Stack stack, final SensorConnection connection) {
            log.d("<< onDeviceDisconnected", connection);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.disconnectedSensor(connection);
                }
            });
        }

        @Override
        public void onHardwareStateChanged(final Stack stack,
                final HardwareConnectorState newState) {
            log.d("<< onHardwareStateChanged", stack.getNetworkType(), newState);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.connectorStateChanged(stack.getNetworkType(), newState);
                }
            });
        }

        @Override
        public void onFirmwareUpdateRequired(Stack stack, final SensorConnection connection,
                final String currentVersion, final String requiredVersion) {
            log.d("<< onFirmwareUpdateRequired", currentVersion, requiredVersion);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFirmwareUpdateRequired(connection, currentVersion, requiredVersion);
                }
            });
        }

    };

    public HardwareConnector(Context context, Callback callback) {
        log.i("construct Build.VERSION.SDK_INT", Build.VERSION.SDK_INT);
        log.i("construct Build.MANUFACTURER", Build.MANUFACTURER);
        log.i("construct Build.MODEL", Build.MODEL);

        // The build details above are logged before arguments are checked, so they appear even
        // when construction fails.
        if (context == null || callback == null)
            throw new IllegalArgumentException();

        // The application context is kept so that an Activity passed in is not retained by the
        // stacks.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        // Field initializers run before the constructor body, so observer is already set here.
        this.btleStack = new BTLEStack(this.appContext, observer);
        this.antStack = new ANTStack(this.appContext, observer);
    }

    public void shutdown() {
        final boolean wasInitialized;

        // Test-and-clear under the lock lets only one caller run the shutdown steps; any later
        // call only logs a warning.
        synchronized (state) {
            if (state.initialized) {
                wasInitialized = true;
                state.initialized = false;
            } else {
                wasInitialized = false;
            }
        }

        if (wasInitialized) {
            log.i("shutdown");
            // Cancels the pending data-check tick, ending the self-rescheduling loop before the
            // stacks shut down.
            handler.removeCallbacksAndMessages(null);

            btleStack.shutdown();
            antStack.shutdown();
        } else {
            log.w("shutdown: already shutdown");
        }
    }

    /**
     * @return true if it is valid to call methods on the HardwareConnector
     * 
     *         HardwareConnector is initialized by default, and set to not-initialized once
     *         shutdown() has been called.
     */
    public boolean isInitialized() {
        synchronized (state) {
            return state.initialized;
        }
    }

    /**
     * @return A list of currently connected sensors that are compatible with the provided sensor
     *         type.
     */
    public Collection<SensorConnection> getSensorConnections(SensorType sensorType) {
        if (sensorType == null)
            throw new IllegalArgumentException();
        Collection<SensorConnection> result = new ArrayList<SensorConnection>();

        // Results are concatenated, BTLE first, then ANT.
        result.addAll(btleStack.getSensorConnections(sensorType));
        result.addAll(antStack.getSensorConnections(sensorType));

        return result;
    }

    /**
     * Start discovering sensors.
     * 
     * @param sensorType
     *            the sensor type for which to discover
     * @param networkType
     *            the network type for which to discover
     * @param l
     *            the discovery listener
     * @return a discover result containing any relevant information.
     */
    public DiscoveryResult startDiscovery(SensorType sensorType, NetworkType networkType,
            DiscoveryListener l) {
        log.i("startDiscovery", sensorType, networkType);
        // Runs before argument validation, so after shutdown even null arguments produce
        // IllegalStateException.
        checkInitialized();

        if (sensorType == null || networkType == null)
            throw new IllegalArgumentException();

        DiscoveryResult.DiscoveryResultCode btleResultCode = DiscoveryResultCode.NOT_REQUESTED;

        DiscoveryResult.DiscoveryResultCode antResultCode = DiscoveryResultCode.NOT_REQUESTED;

        // UNSPECIFIED queries both stacks. A stack that is not asked reports NOT_REQUESTED.
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
            btleResultCode = btleStack.startDiscovery(sensorType, l);
        }

        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
            antResultCode = antStack.startDiscovery(sensorType, l);
        }

        return new DiscoveryResult(btleResultCode, antResultCode);
    }

    /**
     * Check if discovery in progress for a network type.
     * 
     * @param networkType
     *            the network type for which to check for discovery in progress
     * @return true if discovery is in progress for the network type, else false.
     */
    public boolean isDiscovering(NetworkType networkType) {

        // A null or unmatched network type reports false without error.
        boolean result = false;

        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
            result |= btleStack.isDiscovering();
        }

        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
            result |= antStack.isDiscovering();
        }

        return result;

    }

    /**
     * Request a connection to a sensor. If the sensor is not already connected, the
     * HardwareConnector will attempt to connect to it.
     * 
     * @param connectionParams
     *            the connection parameters used to connect
     * @param l
     *            the sensor connection listener
     * 
     * @return a sensor connection representing the connection with the sensor
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
            SensorConnection.Listener l) {
        log.i("requestSensorConnection", connectionParams);
        checkInitialized();

        if (connectionParams == null || l == null) {
            throw new IllegalArgumentException();
        } else {
            NetworkType networkType = connectionParams.getNetworkType();
            final SensorConnection sensorConnection;

            // Only BTLE or ANT is accepted; UNSPECIFIED raises AssertionError, and a null type
            // raises NullPointerException from toString().
            if (networkType == NetworkType.BTLE) {
                sensorConnection = btleStack.requestSensorConnection(connectionParams, l);
            } else if (networkType == NetworkType.ANT) {
                sensorConnection = antStack.requestSensorConnection(connectionParams, l);
            } else {
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
            }

            return sensorConnection;
        }
    }

    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        if (connectionParams == null) {
            throw new IllegalArgumentException();
        }

        NetworkType networkType = connectionParams.getNetworkType();
        // Switching on a null type throws NullPointerException; UNSPECIFIED reaches the default
        // branch.
        switch (networkType) {
        case ANT:
            return antStack.getSensorConnection(connectionParams);
        case BTLE:
            return btleStack.getSensorConnection(connectionParams);
        default:
            throw new AssertionError("Unexpected enum type " + networkType);
        }
    }

    /**
     * Request disconnection of a sensor.
     * 
     * @param sensorConnection
     *            the sensor connection
     * 
     */
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        log.i("requestSensorDisconnection", sensorConnection);
        checkInitialized();

        if (sensorConnection == null) {
            throw new IllegalArgumentException();
        } else {
            NetworkType networkType = sensorConnection.getNetworkType();

            if (networkType == NetworkType.BTLE) {
                btleStack.requestSensorDisconnection(sensorConnection);
            } else if (networkType == NetworkType.ANT) {
                antStack.requestSensorDisconnection(sensorConnection);
            } else {
                throw new AssertionError("Unexpected NetworkType " + networkType.toString());
            }
        }
    }

    @Deprecated
    public void resetConnections() {
        log.i("resetConnections");
        disconnectAllSensors();
    }

    public void disconnectAllSensors() {
        log.i("disconnectAll");
        checkInitialized();

        btleStack.disconnectAll();
        antStack.disconnectAll();
    }

    public void stopDiscovery(NetworkType networkType) {
        log.i("stopDiscovery", networkType);
        checkInitialized();

        if (networkType == null)
            throw new IllegalArgumentException();

        if (networkType == NetworkType.BTLE || networkType == NetworkType.UNSPECIFIED) {
            btleStack.stopDiscovery();
        }

        if (networkType == NetworkType.ANT || networkType == NetworkType.UNSPECIFIED) {
            antStack.stopDiscovery();
        }
    }

    public void setSampleTimerDataCheck(boolean sampleTimerDataCheck) {
        log.i("setSampleTimerDataCheck", sampleTimerDataCheck);
        synchronized (state) {
            state.sampleTimerDataCheck = sampleTimerDataCheck;
        }
    }

    public boolean isSampleTimerDataCheckRequired() {
        synchronized (state) {
            return state.sampleTimerDataCheck;
        }
    }

    public void setSampleRate(long sampleRate) {
        log.i("setSampleRate", sampleRate);
        // Rejected before the lock is taken. A new rate applies from the next tick, because the
        // pending tick was posted with the old delay.
        if (sampleRate <= 0)
            throw new IllegalArgumentException();
        synchronized (state) {
            state.sampleRate = sampleRate;
        }
    }

    public HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {
        if (networkType == null) {
            throw new IllegalArgumentException();
        } else {
            switch (networkType) {
            case ANT:
                return antStack.getHardwareState();
            case BTLE:
                return btleStack.getHardwareState();
            case UNSPECIFIED:
                // Each stack has its own state, so there is no combined state to return.
                throw new AssertionError(
                        "getCurrentState() cannot be called with argument NetworkType.UNSPECIFIED");
            default:
                throw new AssertionError("Unexpected enum constant " + networkType.toString());
            }
        }
    }

    public long getSampleRate() {
        synchronized (state) {
            return state.sampleRate;
        }
    }

    public String getApiVersion() {
        // This is the versionName of the host application's package. It returns null if the lookup
        // fails.
        String version = null;
        try {
            version = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }

    private void checkInitialized() {
        if (!isInitialized())
            throw new IllegalStateException("HardwareConnector is shutdown");
    }

    private void scheduleDataCheck() {
        // Because only the data-check timer posts to this handler, at most one tick is ever
        // pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // When the check is not required, hasData stays true and the callback fires on
                // every tick.
                boolean hasData = true;

                if (isSampleTimerDataCheckRequired()) {
                    hasData = false;
                    // Non-short-circuit |= means hasNewData() is called on both stacks every tick,
                    // even when BTLE already reported data.
                    hasData |= btleStack.hasNewData();

                    hasData |= antStack.hasNewData();
                }

                if (hasData) {
                    // Runs on the handler's thread, not via the observer's handler.
                    callback.hasData();
                }

                // Reschedules itself with the current sample rate; the loop runs until shutdown()
                // clears the handler.
                scheduleDataCheck();
            }
        }, getSampleRate());
    }

    /**
     * This method provides the keys a registered sensor connection listener can use to re-request
     * the sensor by calling {@link #requestSensorConnection(ConnectionParams, SensorConnection.Listener)}.
     * If a network type is provided, only that network type will be searched for the connection
     * params. With UNSPECIFIED both ANT+ and Bluetooth Smart connection params will be returned.
     * 
     * @param networkType
     *            The specific network type (BTLE/ANT) to search for or UNSPECIFIED to search both
     * @param sensorType
     *            The sensor type to search for
     * @return A set of {@link com.ralrevio.connector.conn.connections.params.ConnectionParams ConnectionParams}
     */
    public Collection<ConnectionParams> getDiscoveredConnectionParams(NetworkType networkType,
            SensorType sensorType) {
        // A Set collapses params reported by both stacks that are equal. A null network type
        // yields an empty set.
        Set<ConnectionParams> connParams = new HashSet<ConnectionParams>();

        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
            connParams.addAll(btleStack.getDiscoveredConnectionParams(sensorType));
        }
        if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
            connParams.addAll(antStack.getDiscoveredConnectionParams(sensorType));
        }
        return connParams;
    }

    // Callback interface
    public interface Callback {
        /**
         * Notifies the application that a sensor has disconnected.
         */
        public void disconnectedSensor(SensorConnection sensorConnection);

        /**
         * Notifies the application that a sensor has connected.
         **/
        public void connectedSensor(SensorConnection sensorConnection);

        /**
         * The callback used to alert an application that the radio, or other parts of the hardware's
         * state have changed.
         * 
         * @param networkType
         *            The network type whose state changed.
         * @param connectorState
         *            The current state of the device's radio.
         */
        public void connectorStateChanged(NetworkType networkType,
                HardwareConnectorState connectorState);

        /**
         * Called when a sensor connected that needs to have a firmware update. You should not
         * request an update from the SensorConnection at this point because you could be bricking
         * your SensorConnection.
         * 
         * @param sensorConnection
         *            the connected sensor that needs to be updated
         * @param currentFwVersion
         *            the current firmware version of the sensor
         * @param requiredFwVersion
         *            the required firmware version
         * 
         */
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection,
                String currentFwVersion, String requiredFwVersion);

        /**
         * Called when the sample timer fires and new data is available, or on every tick when the
         * data check is disabled.
         */
        public void hasData();

    }

}

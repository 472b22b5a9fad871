/*
 * Wraps one device created from connection parameters and relays its events to two callbacks.
 * Listener receives state changes, errors and new capabilities; Observer receives state changes,
 * firmware update requests and disconnect requests. Device callbacks pass through deviceObserver,
 * which records the last relayed state in a locked holder, so a repeated state from the device is
 * reported only once. Queries for data, address, RSSI and capabilities go straight to the device.
 * getConnectionState returns the device's own state, not the recorded one. The device, observer
 * and listener are fixed at construction.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorSubType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.GenericDeviceFactory;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;

public class SensorConnection {
    
    public interface Observer {
        
        void onDeviceConnecting(SensorConnection sensorConnection);
        
        void onDeviceConnected(SensorConnection sensorConnection);
        
        void onDeviceDisconnecting(SensorConnection sensorConnection);
        
        void onDeviceDisconnected(SensorConnection sensorConnection);
        
        /**
         * Called when a disconnect has been requested through {@link SensorConnection#disconnect()}.
         */
        void onDeviceDisconnectRequested(SensorConnection sensorConnection);
        
        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareVersion, String firmwareName);
        
    }
    
    public interface Listener {
        
        void onSensorConnectionStateChanged(SensorConnection sensorConnection,
                HardwareConnectorEnums.SensorConnectionState newState);
        
        void onSensorConnectionError(SensorConnection sensorConnection,
                HardwareConnectorEnums.SensorConnectionError error);
        
        /**
         * Called whenever the device detects a new capability.
         */
        void onNewCapabilityDetected(SensorConnection sensorConnection, CapabilityType capabilityType);
        
    }

    private final Context context;
    private final Observer observer;
    private final Listener listener;
    private final GenericDevice device;
    private final Logger logger;
    
    private final ConnectionStateHolder connectionState = new ConnectionStateHolder();
    /**
     * Created as a field initializer, so it already exists when the constructor passes it to the
     * device factory.
     */
    private final GenericDevice.Observer deviceObserver = new GenericDevice.Observer() {
        
        @Override
        public void onFirmwareUpdateRequired(GenericDevice device, String firmwareVersion, String firmwareName) {
            logger.d("<< onFirmwareUpdateRequired", firmwareVersion, firmwareName);
            observer.onFirmwareUpdateRequired(SensorConnection.this, firmwareVersion, firmwareName);
        }
        
        @Override
        public void onNewCapabilityDetected(GenericDevice device, CapabilityType capabilityType) {
            logger.d("<< onNewCapabilityDetected", capabilityType);
            listener.onNewCapabilityDetected(SensorConnection.this, capabilityType);
        }
        
        @Override
        public void onDeviceError(GenericDevice device, SensorConnectionError error) {
            // Errors go to the listener first and are then reported to analytics with the device's
            // product type. The observer is not told, and the recorded connection state is left
            // unchanged.
            logger.w("<< onDeviceError", error);
            listener.onSensorConnectionError(SensorConnection.this, error);
            GoogleAnalytics.deviceError(getContext(), SensorConnection.this.device.getProductType(), error);
        }
        
        @Override
        public void onDeviceDisconnected(GenericDevice device) {
            logger.d("<< onDeviceDisconnected");
            // In each state callback the listener is notified before the observer. Neither is
            // called when the new state equals the last one recorded.
            if (updateConnectionState(SensorConnectionState.DISCONNECTED)) {
                listener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTED);
                observer.onDeviceDisconnected(SensorConnection.this);
            }
        }
        
        @Override
        public void onDeviceDisconnecting(GenericDevice device) {
            logger.d("<< onDeviceDisconnecting");
            if (updateConnectionState(SensorConnectionState.DISCONNECTING)) {
                listener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTING);
                observer.onDeviceDisconnecting(SensorConnection.this);
            }
        }
        
        @Override
        public void onDeviceConnected(GenericDevice device) {
            logger.d("<< onDeviceConnected");
            if (updateConnectionState(SensorConnectionState.CONNECTED)) {
                listener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTED);
                observer.onDeviceConnected(SensorConnection.this);
            }
        }
        
        @Override
        public void onDeviceConnecting(GenericDevice device) {
            logger.d("<< onDeviceConnecting");
            if (updateConnectionState(SensorConnectionState.CONNECTING)) {
                listener.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTING);
                observer.onDeviceConnecting(SensorConnection.this);
            }
        }
        
        /**
         * Sets the new connection state. Returns true if the connection state changed, false otherwise.
         */
        private boolean updateConnectionState(SensorConnectionState newState) {
            logger.d("setConnectionState", newState);
            // The compare and set run under the holder's lock, so two threads reporting the same
            // state at once produce one true and one pair of notifications. Because the holder
            // starts at DISCONNECTED, a first onDeviceDisconnected is not relayed.
            synchronized (connectionState) {
                if (connectionState.state != newState) {
                    connectionState.state = newState;
                    return true;
                } else {
                    return false;
                }
            }
        }
    };
    
    /**
     * The observer and listener are assigned before the factory call, so callbacks fired while the
     * device is being created find them set. The logger tag includes the connection name to tell
     * connections apart in logs.
     */
    public SensorConnection(Context context, ConnectionParams connectionParams, Observer observer, Listener listener) {
        this.logger = new Logger(SensorConnection.class.getSimpleName() + " " + connectionParams.getName());
        this.context = context;
        this.observer = observer;
        this.listener = listener;
        this.device = GenericDeviceFactory.create(context, connectionParams, deviceObserver);
    }
    
    public Context getContext() {
        return context;
    }
    
    public void disconnect() {
        logger.i("disconnect");
        // The device is asked to disconnect first, and the observer hears of the request after
        // that call returns. Any state changes that follow arrive through deviceObserver, not from
        // here.
        device.disconnect();
        observer.onDeviceDisconnectRequested(this);
    }
    
    @Deprecated
    public void setSensorConnectionDelegate(Listener listener) {
        // The given listener is ignored; the one passed to the constructor stays in use.
        logger.e("setSensorConnectionDelegate is deprecated and no longer used");
    }
    
    public boolean hasData() {
        return device.hasData();
    }
    
    public SensorData getData() {
        return device.getData();
    }
    
    public boolean isConnected() {
        // Reads the device's reported state rather than the state recorded by deviceObserver.
        return getConnectionState() == SensorConnectionState.CONNECTED;
    }
    
    public String getDeviceAddress() {
        return device.getAddress();
    }
    
    public String getDeviceName() {
        return device.getName();
    }
    
    public SensorConnectionState getConnectionState() {
        return device.getConnectionState();
    }
    
    public ConnectionParams getConnectionParams() {
        return device.getConnectionParams();
    }
    
    public NetworkType getNetworkType() {
        // Network type and sensor type come from the connection parameters held by the device, not
        // from data the device reports.
        return getConnectionParams().getNetworkType();
    }
    
    @Deprecated
    public SensorType getSensorType() {
        return getConnectionParams().getSensorType();
    }
    
    public GenericDevice getDevice() {
        return device;
    }
    
    public SensorSubType getSensorSubType() {
        return getDevice().getSensorSubType();
    }
    
    public int getRssi() {
        return device.getRssi();
    }
    
    @Override
    public String toString() {
        // Asks the device for its name on each call, so the text reflects whatever name the device
        // currently gives.
        return "SensorConnection [name=" + getDeviceName() + "]";
    }
    
    public String getDeviceManufacturer() {
        return device.getDeviceManufacturer();
    }
    
    /**
     * @return The capabilities expected by the connection parameters
     */
    public Collection<CapabilityType> getExpectedCapabilities() {
        // Expected capabilities come from the parameters and can differ from
        // getCurrentCapabilities, which asks the device.
        return getConnectionParams().getCapabilities();
    }
    
    /**
     * @return The capabilities currently available on the device
     */
    public Collection<CapabilityType> getCurrentCapabilities() {
        return device.getCurrentCapabilities();
    }
    
    /**
     * @return The device's current capability of the given type
     */
    public Capability getCurrentCapability(CapabilityType capabilityType) {
        // BikePowerConnection calls this on every command or query that needs a capability, and
        // treats a null result as the capability being unavailable.
        return device.getCurrentCapability(capabilityType);
    }
    
    private static class ConnectionStateHolder {
        /**
         * Mutable box shared by all four state callbacks; its own monitor guards the state, which
         * starts at DISCONNECTED.
         */
        SensorConnectionState state = SensorConnectionState.DISCONNECTED;
    }
    
}

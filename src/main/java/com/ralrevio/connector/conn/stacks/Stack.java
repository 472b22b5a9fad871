/*
 * Declares what the HardwareConnector needs from each network stack. That covers hardware state,
 * starting and stopping discovery per SensorType, listing discovered params and open connections,
 * and opening connections. Connection lifecycle, hardware state and firmware events go the other
 * way, through Observer.
 */
package com.ralrevio.connector.conn.stacks;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

/**
 * One radio network (BTLE or ANT) as the HardwareConnector sees it: its hardware state, discovery
 * and sensor connections. Events go to the Observer given to the stack.
 */
public interface Stack {

    /**
     * Each callback passes the stack itself first, so one observer can serve several stacks and
     * tell them apart.
     */
    public interface Observer {

        void onDeviceConnecting(Stack stack, SensorConnection connection);

        void onDeviceConnected(Stack stack, SensorConnection connection);

        void onDeviceDisconnecting(Stack stack, SensorConnection connection);

        void onDeviceDisconnected(Stack stack, SensorConnection connection);

        void onHardwareStateChanged(Stack stack, HardwareConnectorState newState);

        void onFirmwareUpdateRequired(Stack stack, SensorConnection connection,
                String currentVersion, String requiredVersion);
    }

    NetworkType getNetworkType();

    HardwareConnectorState getHardwareState();

    boolean isEnabled();

    DiscoveryResult.DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener listener);

    void stopDiscovery();

    boolean isDiscovering();

    Collection<ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType);

    Collection<SensorConnection> getSensorConnections(SensorType sensorType);

    SensorConnection getSensorConnection(ConnectionParams connectionParams);

    SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener);

    /**
     * With this method deprecated, disconnectAll is the only disconnect method here that is not
     * deprecated.
     */
    @Deprecated
    void requestSensorDisconnection(SensorConnection sensorConnection);

    void disconnectAll();

    boolean hasNewData();

    void shutdown();

    /**
     * Takes the same parameter and returns the same type as getSensorConnection, despite its
     * plural name.
     */
    @Deprecated
    SensorConnection getSensorConnections(ConnectionParams connectionParams);

}

/*
 * Implements the Stack contract for the ANT network as a stack whose hardware is always reported
 * as not supported. The constructor pushes that fixed state to the observer once. After that,
 * every query answers with false, null or a new empty list, and discovery returns
 * HARDWARE_NOT_SUPPORTED without starting anything. The connection, disconnection and shutdown
 * calls do nothing, so callers can handle it like any other stack.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.ArrayList;
import java.util.Collection;

public class ANTStack implements Stack {

    private Stack.Observer observer = null;
    /**
     * Fixed at HARDWARE_NOT_SUPPORTED; both getHardwareState and the constructor's notification
     * read this one field, so they always agree.
     */
    private final HardwareConnectorEnums.HardwareConnectorState hardwareState = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

    public ANTStack(Context context, Stack.Observer observer) {
        this.observer = observer;
        // The observer is dereferenced here, so passing a null observer throws
        // NullPointerException during construction.
        observer.onHardwareStateChanged(this, hardwareState);
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.ANT;
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return hardwareState;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public DiscoveryResult.DiscoveryResultCode startDiscovery(final HardwareConnectorTypes.SensorType sensorType, final DiscoveryListener listener) {
        return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public void stopDiscovery() {
    }

    @Override
    public Collection<SensorConnection> getSensorConnections(HardwareConnectorTypes.SensorType sensorType) {
        // A new list is built on each call, so a caller that changes the result affects nothing
        // else.
        return new ArrayList<SensorConnection>();
    }

    @Override
    public boolean hasNewData() {
        return false;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public Collection<ConnectionParams> getDiscoveredConnectionParams(HardwareConnectorTypes.SensorType st) {
        return new ArrayList<ConnectionParams>();
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        return null;
    }
    
    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
        return null;
    }

    @Override
    @Deprecated
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
    }

    @Override
    public void disconnectAll() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    @Deprecated
    public SensorConnection getSensorConnections(ConnectionParams connectionParams) {
        // Delegates to getSensorConnection, so this also always returns null.
        return getSensorConnection(connectionParams);
    }
}

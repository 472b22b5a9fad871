/*
 * Keeps the set of live Bluetooth LE sensor connections and relays their lifecycle events to one
 * Observer. Connections are created through SensorConnectionFactory on request and stored in a
 * HashSet guarded by the ConnectionSet object's monitor, and readers work on snapshot copies taken
 * under that lock. Each connection reports to the inner connectionObserver. It drops the
 * connection from the set when the connection starts or finishes disconnecting, or when a
 * disconnect is requested, and then forwards the event. The logger prefix tracks how many
 * connections are stored.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionFactory;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BTLEConnectionManager {

    /**
     * Static, so every manager instance shares this logger and the connection-count prefix last
     * written by any of them.
     */
    private final static Logger logger = new Logger(BTLEConnectionManager.class);
    
    /**
     * Receives the forwarded connection events; disconnect requests reported by a connection have
     * no counterpart here and are not forwarded.
     */
    public interface Observer {
        void onDeviceConnecting(SensorConnection sensorConnection);        
        void onDeviceConnected(SensorConnection sensorConnection);        
        void onDeviceDisconnecting(SensorConnection sensorConnection);        
        void onDeviceDisconnected(SensorConnection sensorConnection);        
        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareFile, String firmwareVersion); 
    }

    private final Context context;

    private final Observer observer;

    /**
     * Its monitor is the lock for the connections set; every read or write of the set happens
     * inside synchronized (connectionSet).
     */
    private final ConnectionSet connectionSet = new ConnectionSet();

    public BTLEConnectionManager(Context context, Observer observer) {
        this.context = context;
        this.observer = observer;
    }

    /**
     * @return the existing SensorConnection for the params, or null if there is none
     */
    public SensorConnection getSensorConnection(BTLEConnectionParams scp) {
        // Iterates a snapshot, so the lock is not held while params are compared with equals;
        // requestSensorConnection adds only when no equal params exist, so normally at most one
        // connection matches.
        for (SensorConnection sc : copyConnections()) {
            ConnectionParams connectionParams = sc.getConnectionParams();
            if (connectionParams.equals(scp)) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Given to every connection this manager creates, so all connection events pass through here
     * before reaching the Observer.
     */
    private final SensorConnection.Observer connectionObserver = new SensorConnection.Observer() {

        @Override
        public void onDeviceConnecting(SensorConnection sensorConnection) {
            logger.d("<< onDeviceConnecting", sensorConnection);
            observer.onDeviceConnecting(sensorConnection);
        }

        @Override
        public void onDeviceConnected(SensorConnection sensorConnection) {
            logger.d("<< onDeviceConnected", sensorConnection);
            observer.onDeviceConnected(sensorConnection);
        }

        @Override
        public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnecting", sensorConnection);
            // The connection is removed before the event is forwarded, so an observer that calls
            // getSensorConnections during the callback no longer sees it; when disconnected
            // follows disconnecting, the second removal only logs.
            removeConnection(sensorConnection);
            observer.onDeviceDisconnecting(sensorConnection);
        }

        @Override
        public void onDeviceDisconnected(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnected", sensorConnection);
            removeConnection(sensorConnection);
            observer.onDeviceDisconnected(sensorConnection);
        }
        
        @Override
        public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
            logger.d("<< onDeviceDisconnectRequested", sensorConnection);
            // Only removes the connection; the Observer is not told about the request.
            removeConnection(sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareFile, String firmwareVersion) {
            logger.d("<< onFirmwareUpdateRequired", firmwareFile, firmwareVersion);
            observer.onFirmwareUpdateRequired(sensorConnection, firmwareFile, firmwareVersion);
        }
    };

    /**
     * Returns the existing connection for the params, or creates and adds a new one
     * 
     * @return SensorConnection
     */
    public SensorConnection requestSensorConnection(BTLEConnectionParams connectionParams, SensorConnection.Listener sensorConnectionListener) {
        logger.i("requestSensorConnection", connectionParams);
        // Lookup and insertion happen in one hold of the lock; the monitor is reentrant, so
        // copyConnections can lock it again inside. Two concurrent requests with equal params
        // therefore get the same connection instead of two.
        synchronized (connectionSet) {
            SensorConnection sensorConnection = getSensorConnection(connectionParams);
            if (sensorConnection == null) {
                logger.i("requestSensorConnection not found, creating");
                sensorConnection = SensorConnectionFactory.create(context, connectionParams, connectionObserver, sensorConnectionListener);
                connectionSet.connections.add(sensorConnection);
                // The prefix becomes the new count, for example "1" after the first connection is
                // added to an empty set.
                logger.setPrefix(Integer.toString(connectionSet.connections.size()));
            } else {
                logger.i("requestSensorConnection already exists", sensorConnection);
            }

            return sensorConnection;
        }
    }

    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        logger.i("requestSensorDisconnection", sensorConnection);
        // Removed before disconnect is called, so any disconnecting or disconnected callbacks that
        // follow find it already gone and only log.
        removeConnection(sensorConnection);
        sensorConnection.disconnect();
    }

    private void removeConnection(SensorConnection sensorConnection) {
        logger.d("removeSensorConnection", sensorConnection);
        synchronized (connectionSet) {
            // remove returns false when a callback or an earlier call already took the connection
            // out; the prefix is then left unchanged.
            final boolean removed = connectionSet.connections.remove(sensorConnection);
            if (removed) {
                logger.setPrefix(Integer.toString(connectionSet.connections.size()));
            } else {
                logger.i("removeSensorConnection SensorConnection already removed", sensorConnection);
            }
        }
    }

    /**
     * Threadsafe way to access the HashSet of connections
     * 
     * @return HashSet of connections
     */
    private Collection<SensorConnection> copyConnections() {
        synchronized (connectionSet) {
            return new HashSet<SensorConnection>(connectionSet.connections);
        }
    }

    /**
     * Returns the connections of the given sensor type, or all connections for NONE
     */
    public Collection<SensorConnection> getSensorConnections(HardwareConnectorTypes.SensorType sensorType) {
        // Both branches return a new set, so the caller can change the result without touching the
        // stored connections.
        if (sensorType == HardwareConnectorTypes.SensorType.NONE) {
            return copyConnections();
        } else {
            final Collection<SensorConnection> copiedConnections = new HashSet<SensorConnection>();
            for (SensorConnection sc : copyConnections()) {
                if (sensorType.equals(sc.getSensorType())) {
                    copiedConnections.add(sc);
                }
            }

            return copiedConnections;
        }
    }

    public void disconnectAll() {
        logger.d("resetConnections");
        final Collection<SensorConnection> copiedConnections;
        synchronized (connectionSet) {
            // The set is emptied under the lock, but disconnect runs on the snapshot after the
            // lock is released, so callbacks on other threads can take the lock in
            // removeConnection without waiting; their removals then find nothing.
            copiedConnections = new HashSet<SensorConnection>(connectionSet.connections);
            connectionSet.connections.clear();
        }
        for (SensorConnection sc : copiedConnections) {
            sc.disconnect();
        }
        // Matches the now-empty set.
        logger.setPrefix("0");
    }
    
    /**
     * Checks if any of the connections have new data available to be read
     * 
     */
    public boolean hasNewData() {
        // Returns at the first connection that has data, so true says nothing about how many
        // others have data.
        for (SensorConnection sensorConnection : copyConnections()) {
            if (sensorConnection.hasData()) {
                return true;
            }
        }
        return false;
    }

    public void interuptAll() {
        final Collection<SensorConnection> copiedConnections;
        synchronized (connectionSet) {
            copiedConnections = new HashSet<SensorConnection>(connectionSet.connections);
        }
        for (SensorConnection sensorConnection : copiedConnections) {// note only works for BTLE
            // The cast throws ClassCastException for any connection whose device is not a
            // BTLEDevice.
            BTLEDevice device = (BTLEDevice) sensorConnection.getDevice();
            device.interupt();
        }
    }

    /**
     * The instance of this wrapper is the lock object for its connections set.
     */
    private static class ConnectionSet {
        final Set<SensorConnection> connections = new HashSet<SensorConnection>();
    }
}

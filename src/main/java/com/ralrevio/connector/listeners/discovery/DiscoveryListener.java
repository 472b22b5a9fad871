package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the devices found by a discovery, on the thread that started it.
 */
public interface DiscoveryListener {

	void onDeviceDiscovered(ConnectionParams connectionParams);

	void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi);

	void onDiscoveredDeviceLost(ConnectionParams connectionParams);

}

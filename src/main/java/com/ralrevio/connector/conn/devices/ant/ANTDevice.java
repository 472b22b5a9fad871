/*
 * Implements the device contract for ANT connections with fixed results: no name, manufacturer,
 * address, data, connection state or capabilities, zero RSSI, no new data, and a disconnect that
 * does nothing. Both capability methods are overridden, so the helper map inherited from
 * GenericDevice is never consulted.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.SensorData;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("UnusedDeclaration")
public class ANTDevice extends GenericDevice {

    public ANTDevice(Context context, ANTConnectionParams connectionParams,
                     GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public HardwareConnectorTypes.SensorSubType getSensorSubType() {
        return HardwareConnectorTypes.SensorSubType.UNSPECIFIED;
    }

    @Override
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        // Returns a new empty list on each call, unlike the base class, which merges the helpers'
        // capabilities into a set.
        return new ArrayList<Capability.CapabilityType>();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDeviceManufacturer() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public SensorData getData() {
        return null;
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Callers of getConnectionState must handle null for ANT devices.
        return null;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public Capability getCurrentCapability(Capability.CapabilityType type) {
        // Returns null for every capability type, even if helpers were registered.
        return null;
    }
}

package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for one connected sensor. Characteristic helpers are kept in a map keyed by their concrete
 * class, so a device holds at most one helper of each class.
 */
public abstract class GenericDevice {
    private static final Logger logger = new Logger(GenericDevice.class);

    /**
     * A ConcurrentHashMap lets the loops below iterate while another thread registers a helper
     * without a ConcurrentModificationException. Null keys and values are rejected.
     */
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>();

    private final Context context;

    private final ConnectionParams connectionParams;

    private final Observer observer;

    protected GenericDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        this.context = context;
        this.connectionParams = connectionParams;
        this.observer = observer;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public Observer getObserver() {
        return observer;
    }

    /**
     * Returns the sensor sub type of this device.
     */
    public abstract HardwareConnectorTypes.SensorSubType getSensorSubType();

    /**
     * The product type of this device.
     */
    public ProductType getProductType() {
        return ProductType.UNKNOWN;
    }

    /**
     * Returns the currently known capabilities for this device.
     */
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        // A set, so a capability type reported by several helpers appears only once.
        Collection<Capability.CapabilityType> result = new HashSet<Capability.CapabilityType>();
        for (CharacteristicHelper helper : mHelpers.values()) {
            result.addAll(helper.getCapabilities());
        }
        return result;
    }

    /**
     * Returns the first known capability of the given type, or null if none is known.
     */
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        // ConcurrentHashMap gives no fixed iteration order. If two helpers offer the same type,
        // which one is returned is not defined.
        for (CharacteristicHelper helper : mHelpers.values()) {
            Capability capability = helper.getCapability(capabilityType);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }

    /**
     * Returns the name of this device.
     */
    public abstract String getName();

    /**
     * Returns the manufacturer of this device.
     */
    public abstract String getDeviceManufacturer();

    /**
     * Returns the address of this device.
     */
    public abstract String getAddress();

    /**
     * Returns the current RSSI reported by the device.
     */
    public abstract int getRssi();

    /**
     * Returns true if this device has NEW data available since getData() was last called.
     */
    public abstract boolean hasData();

    /**
     * Returns the LATEST data recd from this sensor, or null if no data is available.
     */
    public abstract SensorData getData();

    /**
     * Returns the current connection state for this device.
     */
    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    /**
     * Disconnect from this device.
     */
    public abstract void disconnect();

    /**
     * Snapshot of the map: helpers registered later do not appear in it, but the helper objects
     * themselves are shared.
     */
    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        return new HashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>(
                mHelpers);
    }

    /**
     * Get a {@link com.ralrevio.connector.conn.characteristics.CharacteristicHelper} of
     * specific class type.
     *
     * @param helperClass class type to be retrieved.
     * @return CharacteristicHelper or {@code null} the characteristic didn't exists.
     */
    public CharacteristicHelper getCharacteristicHelper(
            Class<? extends CharacteristicHelper> helperClass) {
        // Lookup is by exact class, so a helper registered as a subclass is not found by asking
        // for its parent class.
        return mHelpers.get(helperClass);
    }

    /**
     * Get all {@link com.ralrevio.connector.conn.characteristics.CharacteristicHelper}s registered in {@link com.ralrevio.connector.conn.devices.GenericDevice}.
     *
     * @return map of CharacteristicHelpers keyed by their class
     */
    public Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> getCharacteristicHelpers() {
        // Returns the live map, not a copy. Callers see later registrations, and any change they
        // make alters this device.
        return mHelpers;
    }

    protected void registerHelper(CharacteristicHelper helper) throws AssertionError {
        // put() runs before the check, so on a duplicate the new helper has already replaced the
        // old one when the AssertionError is thrown.
        if (mHelpers.put(helper.getClass(), helper) != null)
            throw new AssertionError("Helper already registered for type " + helper.getClass().getSimpleName());
        logger.i("registerHelper", helper.getClass().getSimpleName());
    }

    protected void processPacket(Packet packet) {
        // Each helper is handed every packet, including packets for characteristics it does not
        // handle.
        for (CharacteristicHelper helper : mHelpers.values()) {
            helper.processPacket(packet);
        }
    }

    //
    // Observer
    //

    public interface Observer {
        void onDeviceConnected(GenericDevice device);

        void onDeviceConnecting(GenericDevice device);

        void onDeviceDisconnecting(GenericDevice device);

        void onDeviceDisconnected(GenericDevice device);

        void onDeviceError(GenericDevice device, HardwareConnectorEnums.SensorConnectionError error);

        void onFirmwareUpdateRequired(GenericDevice device, String currentFwVer,
                                      String requiredFwVer);

        void onNewCapabilityDetected(GenericDevice device, Capability.CapabilityType capabilityType);
    }
}

/*
 * Chooses and builds the concrete GenericDevice subclass for a discovered sensor. It branches
 * first on the network type in the connection parameters and then, for Bluetooth LE, on the sensor
 * type. The caller's context and observer are passed unchanged to the new device. Nothing is
 * cached or reused, so each call yields a fresh device.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikePowerDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEBikeSpeedCadenceDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDisplayDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEHeartrateDevice;

/**
 * Declared abstract and holding only a static method, so it is used only through create.
 */
public abstract class GenericDeviceFactory {

    /**
     * Factory method to create a device instance for the connection's network and sensor types.
     *
     * @param context          Android Context
     * @param connectionParams from the sensor discovery process
     * @param observer         device updates will be sent via this mechanism
     * @return a GenericDevice
     * @throws AssertionError if an unsupported device type is specified.
     */
    public static GenericDevice create(Context context, ConnectionParams connectionParams,
                                       GenericDevice.Observer observer) throws AssertionError {
        HardwareConnectorTypes.NetworkType networkType = connectionParams.getNetworkType();
        // A null network type makes this switch throw NullPointerException before any case is
        // tried.
        switch (networkType) {
            case BTLE:
                // The cast assumes that BTLE parameters are always BTLEConnectionParams; any other
                // class throws ClassCastException here.
                BTLEConnectionParams btlep = (BTLEConnectionParams) connectionParams;
                HardwareConnectorTypes.SensorType sensorType = btlep.getSensorType();
                switch (sensorType) {
                    case BIKE_POWER:
                        return new BTLEBikePowerDevice(context, btlep, observer);
                    case BIKE_SPEED_CADENCE:
                        return new BTLEBikeSpeedCadenceDevice(context, btlep, observer);
                    case HEARTRATE:
                        return new BTLEHeartrateDevice(context, btlep, observer);
                    case FOOTPOD:
                        // Footpods have no dedicated subclass and get the base BTLEDevice.
                        return new BTLEDevice(context, btlep, observer);
                    case DISPLAY:
                        return new BTLEDisplayDevice(context, btlep, observer);
                }
                // Reached for any Bluetooth LE sensor type not listed above, so an unhandled enum
                // value fails with an AssertionError instead of returning null.
                throw new AssertionError("Unrecognized sensor type " + sensorType.toString());
            case ANT:
                ANTConnectionParams antp = (ANTConnectionParams) connectionParams;
                // ANT connections map to ANTDevice whatever their sensor type.
                return new ANTDevice(context, antp, observer);
        }
        throw new AssertionError("Unexpected NetworkType " + networkType.toString());
    }
}

package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Only the static create() is used; no instance is needed.
 */
public abstract class SensorConnectionFactory {

    /**
     * Creates the connection for the params' sensor type: a BikePowerConnection for bike power
     * sensors, a plain SensorConnection for every other type.
     */
    public static SensorConnection create(Context context, ConnectionParams connectionParams,
            SensorConnection.Observer observer, SensorConnection.Listener listener) {
        if (connectionParams.getSensorType() == SensorType.BIKE_POWER) {
            return new BikePowerConnection(context, connectionParams, observer, listener);
        } else {
            return new SensorConnection(context, connectionParams, observer, listener);
        }
    }
}

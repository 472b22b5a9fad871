/*
 * Turns the state of the CSCM_Helper registered on this Bluetooth LE device into a
 * BikeSpeedCadenceData sample. Cadence fields are filled when the helper has crank revolutions,
 * and speed fields when it has wheel revolutions. Returns null until such a helper is registered.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BikeSpeedCadenceData;
import com.ralrevio.connector.data.SensorData;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class BTLEBikeSpeedCadenceDevice extends BTLEDevice
{
    private static final Logger logger = new Logger(BTLEBikeSpeedCadenceDevice.class);

    public BTLEBikeSpeedCadenceDevice(Context context, BTLEConnectionParams connectionParams,
                                      GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
    }

    @Override
    public SensorData getData()
    {
        // Cleared first, so the new-data flag resets even when null is returned because no helper
        // is registered.
        clearHasData();
        CSCM_Helper helper = (CSCM_Helper) getCharacteristicHelper(CSCM_Helper.class);
        if (helper == null) return null;

        long wheelRevsTime = helper.getWheelRevsTimeMs();
        long crankRevsTime = helper.getCrankRevsTimeMs();
        // The sample time is the later of the wheel and crank event times.
        long dataTime = Math.max(wheelRevsTime, crankRevsTime);

        BikeSpeedCadenceData data = new BikeSpeedCadenceData(dataTime, wheelRevsTime, crankRevsTime);

        if (helper.hasCrankRevs()) {
            data.accumCrankRevolutions = helper.getAccumCrankRevs();
            // The accumulated period is converted from milliseconds to seconds; for example, 2500
            // ms becomes 2.5.
            data.accumCadenceTime = ((float) helper.getAccumCrankRevsPeriodMs()) / 1000.0f;
            data.instantCrankRPM = helper.getInstantCrankRpm();
            data.cadenceTimestamp = helper.getCrankRevsTimeMs();
            data.cadenceTimestampOverflow = false;
        }
        // speedSupported records wheel support explicitly, while crank support is not flagged here
        // and the cadence fields keep their initial values when it is absent.
        data.speedSupported = helper.hasWheelRevs();
        if (data.speedSupported) {
            data.speedSupported = helper.hasWheelRevs();
            data.accumWheelRevolutions = helper.getAccumWheelRevs();
            data.accumSpeedTime = ((float) helper.getAccumWheelRevsPeriodMs()) / 1000.0f;
            data.instantWheelRPM = helper.getInstantWheelRPM();
            data.speedTimestamp = helper.getWheelRevsTimeMs();
            data.speedTimestampOverflow = false;
        }

        return data;
    }

}

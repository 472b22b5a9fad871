/*
 * Builds bike power readings from the CPMM_Helper registered on this Bluetooth LE device. It
 * copies power, torque and, where the helper reports them, crank and wheel revolution fields into
 * a BTLEBikePowerData. The accumulated event fields are then filled from the wheel source when
 * present, otherwise from the crank source.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.BTLEBikePowerData;
import com.ralrevio.connector.data.BTLEBikePowerRawData;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.data.SensorRawData;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class BTLEBikePowerDevice extends BTLEDevice
{
    private static final Logger logger = new Logger(BTLEBikePowerDevice.class);

    public BTLEBikePowerDevice(Context context, BTLEConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return HardwareConnectorTypes.SensorType.BIKE_POWER;
    }

    @Override
    public SensorData getData() {
        // Cleared before anything is read, in keeping with hasData reporting only data new since
        // the last getData; this happens even when null is returned next.
        clearHasData();
        CPMM_Helper cpmmHelper = (CPMM_Helper) getCharacteristicHelper(CPMM_Helper.class);
        // Without a registered CPMM_Helper there is nothing to report, so null is returned.
        if (cpmmHelper == null)
            return null;

        long wheelRevsTime = cpmmHelper.getWheelRevsTimeMs();
        long crankRevsTime = cpmmHelper.getCrankRevsTimeMs();
        // The newer of the two event times stamps the sample; for example, wheel 1500 ms and crank
        // 1200 ms give 1500 ms.
        long dataTime = Math.max(wheelRevsTime, crankRevsTime);

        BTLEBikePowerData data = new BTLEBikePowerData(dataTime, wheelRevsTime, crankRevsTime);
        data.sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_BTLE;
        data.instantPower = cpmmHelper.getInstantaneousPowerWatts();
        data.accumulatedPower = 0;
        // Torque arrives in 1/32 N·m units, so dividing by 32 gives newton-metres; a raw 80
        // becomes 2.5.
        data.accumulatedTorque = ((float) cpmmHelper.getAccumTorque_1_32Nm()) / 32.0;

        data.crankRevolutionSupported = cpmmHelper.hasCrankRevs();
        if (data.crankRevolutionSupported) {
            data.instantCadence = cpmmHelper.getInstantCrankRpm();
            data.crankRevolutions = cpmmHelper.getAccumCrankRevs();
            data.crankTimestamp = cpmmHelper.getCrankRevsTimeMs();
            data.crankTime = cpmmHelper.getCrankRevsTimeMs();
            data.crankTimestampOverflow = false;
        }
        data.wheelRevolutionSupported = cpmmHelper.hasWheelRevs();
        if (data.wheelRevolutionSupported) {
            data.instantWheelRPM = cpmmHelper.getInstantWheelRPM();
            data.wheelRevolutions = cpmmHelper.getAccumWheelRevs();
            data.wheelTimestamp = cpmmHelper.getWheelRevsTimeMs();
            data.wheelTime = cpmmHelper.getWheelRevsTimeMs();
            data.wheelTimestampOverflow = false;
        }

        // Wheel data takes priority for the accumulated fields. With neither source supported,
        // these fields keep their initial values.
        if (data.wheelRevolutionSupported) {
            data.accumulatedEventCount = data.wheelRevolutions;
            data.accumulatedTimestamp = data.wheelTimestamp;
            data.accumulatedTimestampOverflow = data.wheelTimestampOverflow;
            data.accumulatedTime = data.wheelTime;
        } else if (data.crankRevolutionSupported) {
            data.accumulatedEventCount = data.crankRevolutions;
            data.accumulatedTimestamp = data.crankTimestamp;
            data.accumulatedTimestampOverflow = data.crankTimestampOverflow;
            data.accumulatedTime = data.crankTime;
        }

        return data;
    }

    public SensorRawData getRawData() {
        // The raw sample carries only the current wall-clock time.
        clearHasData();

        return new BTLEBikePowerRawData(System.currentTimeMillis());
    }
}

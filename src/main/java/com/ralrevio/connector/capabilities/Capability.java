/*
 * Defines the common root for device capabilities: an enumeration naming each kind of capability,
 * and an abstract Data base class that gives every reported value a timestamp. Each capability's
 * Data subclass passes its time to this constructor, so getTime behaves the same on every record.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

public interface Capability {

    public static enum CapabilityType {

        CrankRevs(),

        Heartrate(),

        WheelRevs(),

        FirmwareUpgrade(),

        FirmwareRevision(),

        Battery(),

        Rflkt(),

        FirmwareDebug(),

        BikeTrainer(),

        CyclePowerMeterControl(),

        BikeTorque(),

        BikePower(),

        BikeDeadSpotAngles(),

        BikeEnergy(),

        BikeExtremeMagnitudes(),

        BikePedalPowerBalance(),

        BikePedalPowerContribution(),

        DeviceInfo(),

        ConfirmConnection(),

        RunStepRate(),

        RunSpeed(),

        RunDistance(),

        RunStride(),

        RunSteps(),

        RunMotion(),

        RunSmoothness(),

        DeviceTap(),

        ActivityCalibration(),

        ActivityDownload(),

    }

    public static abstract class Data {

        /**
         * This single instance is shared by all subclasses. The pattern always prints two digits
         * after the point and drops a zero integer part, so 3.14159 prints as 3.14 and 0.5 prints
         * as .50.
         */
        protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

        private final TimeInstant time;

        public Data(TimeInstant time) {
            this.time = time;
        }

        public TimeInstant getTime() {
            return time;
        }

    }

}

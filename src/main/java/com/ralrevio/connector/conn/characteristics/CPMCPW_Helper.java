/*
 * Implements the BikeTrainer capability over one BLE control point characteristic. Send methods
 * stage the requested value as pending and then write an encoded request through
 * executeWriteCommand. processPacket receives the device's replies and updates a shared
 * DeviceState. Each settable value sits in a PendingValue and becomes readable only when a
 * successful reply commits it, so getters report what the device confirmed rather than what was
 * asked. Every access to DeviceState happens under its monitor; the listener set is changed under
 * that monitor but is read without it by Runnables posted to mCallbackHandler. A finished spindown
 * also goes to analytics and a form submitter before listeners hear of it.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.KICKRSpindownFormSubmitter;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * BikeTrainer capability backed by the CPMCPW control point characteristic.
 * 
 * Response packets carry a success flag which is checked before state is updated.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer {
    
    private static final Logger log = new Logger(CPMCPW_Helper.class);
    
    /**
     * Token handed to the encoders that take one: assign device info, factory calibrate, read
     * calibration, read capabilities, read device info, set slope and set temp slope. The mode,
     * grade, wind, wheel, temperature, accelerometer, spindown, optical and ANT radio requests are
     * encoded without it.
     */
    private static final int ANT_TOKEN = 64748;
    
    /**
     * Read only by the analytics call made when a spindown completes.
     */
    private final Context context;
    
    /**
     * Copy-on-write, so posted Runnables can iterate it without the state lock while addListener,
     * removeListener or clearListeners change it. Each loop walks the set as it stood when the
     * loop began. Because it is a set, adding the same listener twice registers it once and it is
     * called once per event.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    
    /** Holds the confirmed value and a requested value awaiting the device's response. */
    private static class PendingValue<T> {
        /**
         * Last value confirmed by a successful reply. It stays null until the first commit, and
         * hasValue tests exactly this field.
         */
        private T current;
        /**
         * Value from the latest send call that has no reply yet. A newer send overwrites it, so
         * only the most recent request in flight is remembered. A failed reply leaves it in place
         * until the next send replaces it.
         */
        private T pending;
        
        /**
         * Getters call this before unboxing getValue, because unboxing a null Integer or Float
         * would throw NullPointerException.
         */
        public boolean hasValue() {
            return current != null;
        }

        /**
         * Copies pending into current and then clears pending. A second commit with no setPending
         * in between copies that null and leaves the value empty, so hasValue returns false
         * afterwards.
         */
        void commit() {
            current = pending;
            pending = null;
        }

        T getValue() {
            return current;
        }

        /**
         * Leaves current untouched, so getters keep returning the previously confirmed value until
         * the device answers.
         */
        void setPending(T value) {
            pending = value;
        }
    }

    /**
     * Everything learned from the device, plus the object whose monitor guards it. Read replies
     * are kept as whole packets, and getters hand those packets back directly as the capability's
     * info types.
     */
    private static class DeviceState {
        
        /**
         * Watts staged by sendSetErgMode. Only a successful set-ERG reply commits it.
         */
        final PendingValue<Integer> ergPower = new PendingValue<Integer>();
        /**
         * Staged by sendSetResistanceMode and committed only by a successful resistance-mode
         * reply.
         */
        final PendingValue<Float> resistance = new PendingValue<Float>();
        /**
         * Committed by both grade packet types that processPacket handles, not only by the one
         * with a success flag.
         */
        final PendingValue<Float> simGrade = new PendingValue<Float>();
        /**
         * Committed by a successful rolling-resistance reply, and also by a successful SIM mode
         * reply, which confirms it together with weight and wind resistance.
         */
        final PendingValue<Float> rollingResistance = new PendingValue<Float>();
        /**
         * Holds the totalInertia argument of sendSetSimMode, which getSimModeWeight returns.
         */
        final PendingValue<Float> simWeight = new PendingValue<Float>();
        final PendingValue<Float> windResistance = new PendingValue<Float>();
        final PendingValue<Float> windSpeed = new PendingValue<Float>();
        /**
         * The getters for slope, tempSlope and wheelCircumference do not check the mode, unlike
         * the mode-specific values above.
         */
        final PendingValue<Float> slope = new PendingValue<Float>();
        final PendingValue<Integer> standardLevel = new PendingValue<Integer>();
        final PendingValue<Float> tempSlope = new PendingValue<Float>();
        final PendingValue<Float> wheelCircumference = new PendingValue<Float>();
        
        /**
         * Null until a read-mode reply or a successful set-mode reply arrives. While it is null
         * the mode-gated getters return their sentinel, because null matches no mode.
         */
        BikeTrainerMode mode;
        
        /**
         * Set from the start-spindown reply's success flag. Only a spindown result packet clears
         * it again.
         */
        boolean spindownInProgress;
        
        CPMCPWR_FactoryCalibratePacket factoryCalibrate;
        
        CPMCPWR_ReadDeviceInfoPacket deviceInfo;
        
        CPMCPWR_ReadCalibrationPacket calibrationInfo;
        
        CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilities;
        
        CPMCPWR_ReadTemperaturePacket temperature;
        
        CPMCPWR_ReadAcceleromoterPacket accelerometerInfo;
        
        /**
         * Stored without any success check, and each later result replaces it.
         */
        CPMCPW_SpindownResultPacket lastSpindownResult;
    }
    
    /**
     * The single object used as the lock in every synchronized block of this class.
     */
    private final DeviceState state = new DeviceState();
    
    /**
     * The observer and characteristic go to ControlPointHelper. getObserver is used later, when a
     * spindown completes, to look up the DeviceInfo capability and the product type.
     */
    public CPMCPW_Helper(Observer observer, BTLECharacteristic characteristic, Context context) {
        super(observer, characteristic);
        this.context = context;
        registerCapability(Capability.CapabilityType.BikeTrainer);
    }
    
    // Capability overrides ........................................................................
    
    @Override
    public void addListener(Listener listener) {
        // Holding the state lock means the add cannot interleave with processPacket's state
        // changes or with clearListeners.
        synchronized (state) {
            listeners.add(listener);
        }
    }
    
    @Override
    public AccelerometerInfo getAccelerometerInfo() {
        synchronized (state) {
            return state.accelerometerInfo;
        }
    }
    
    @Override
    public BikeTrainerMode getBikeTrainerMode() {
        synchronized (state) {
            return state.mode;
        }
    }
    
    @Override
    public CalibrationInfo getCalibrationInfo() {
        synchronized (state) {
            return state.calibrationInfo;
        }
    }
    
    @Override
    public int getDeviceCapabilities() {
        // Integer.MIN_VALUE means no successful capabilities reply has been stored yet. Otherwise
        // the value is read from the stored packet on each call.
        synchronized (state) {
            if (state.deviceCapabilities != null) {
                return state.deviceCapabilities.getDeviceCapabilities();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }
    
    @Override
    public DeviceInfo getDeviceInfo() {
        synchronized (state) {
            return state.deviceInfo;
        }
    }
    
    /**
     * Needs two conditions: the confirmed mode is ERG and a power has been committed. For example,
     * after sendSetErgMode(200) and a successful reply this returns 200. After a later switch to
     * SIM it returns Integer.MIN_VALUE, even though 200 is still stored and would come back if ERG
     * were confirmed again without a new power.
     */
    @Override
    public int getErgModePower() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.ERG) {
                if (state.ergPower.hasValue())
                    return state.ergPower.getValue();
                else
                    return Integer.MIN_VALUE;
            } else
                return Integer.MIN_VALUE;
        }
    }
    
    @Override
    public int getFactoryCalibrateStrainTicks() {
        synchronized (state) {
            if (state.factoryCalibrate != null) {
                return state.factoryCalibrate.getStrainTicks();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }
    
    @Override
    public SpinDownResult getLastSpinDownResult() {
        synchronized (state) {
            if (state.lastSpindownResult != null) {
                return state.lastSpindownResult;
            } else {
                return null;
            }
        }
    }
    
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number. It
     * even lies inside the 0 to 1 range that sendSetResistanceMode accepts. Callers must therefore
     * compare for equality with Float.MIN_VALUE to detect "no value" rather than test for a
     * negative result.
     */
    @Override
    public float getResistanceModeResistance() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.RESISTANCE) {
                if (state.resistance.hasValue())
                    return state.resistance.getValue();
                else
                    return Float.MIN_VALUE;
            } else
                return Float.MIN_VALUE;
        }
    }
    
    /**
     * A grade committed while the mode was not SIM stays stored and is returned once a SIM mode
     * reply sets the mode.
     */
    @Override
    public float getSimModeGrade() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.SIM) {
                if (state.simGrade.hasValue())
                    return state.simGrade.getValue();
                else
                    return Float.MIN_VALUE;
            } else 
                return Float.MIN_VALUE;
        }
    }
    
    @Override
    public float getSimModeRollingResistanceCoefficient() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.SIM) {
                if (state.rollingResistance.hasValue())
                    return state.rollingResistance.getValue();
                else
                    return Float.MIN_VALUE;
            } else 
                return Float.MIN_VALUE;
        }
    }
    
    /**
     * Returns the totalInertia value that sendSetSimMode sent, once the SIM mode reply has
     * committed it.
     */
    @Override
    public float getSimModeWeight() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.SIM) {
                if (state.simWeight.hasValue())
                    return state.simWeight.getValue();
                else
                    return Float.MIN_VALUE;
            } else 
                return Float.MIN_VALUE;
        }
    }
    
    @Override
    public float getSimModeWindResistanceCoefficient() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.SIM) {
                if (state.windResistance.hasValue())
                    return state.windResistance.getValue();
                else
                    return Float.MIN_VALUE;
            } else 
                return Float.MIN_VALUE;
        }
    }
    
    @Override
    public float getSimModeWindSpeed() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.SIM) {
                if (state.windSpeed.hasValue())
                    return state.windSpeed.getValue();
                else
                    return Float.MIN_VALUE;
            } else 
                return Float.MIN_VALUE;
        }
    }
    
    /**
     * Not part of the overridden interface methods and not mode gated. Returns the last slope
     * confirmed by a set-slope reply, or Float.MIN_VALUE.
     */
    public float getSlope() {
        synchronized (state) {
            if (state.slope.hasValue()) {
                return state.slope.getValue();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }
    
    @Override
    public int getStandardModeLevel() {
        synchronized (state) {
            if (state.mode == BikeTrainerMode.STANDARD) {
                if (state.standardLevel.hasValue())
                    return state.standardLevel.getValue();
                else
                    return Integer.MIN_VALUE;
            } else 
                return Integer.MIN_VALUE;
        }
    }
    
    @Override
    public int getTemperature() {
        synchronized (state) {
            // The temperature is read from the last successful temperature packet, so it can be
            // stale until sendGetTemperature gets a new reply.
            if (state.temperature != null) {
                return state.temperature.getTemperature();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }
    
    public float getTempSlope() {
        synchronized (state) {
            if (state.tempSlope.hasValue()) {
                return state.tempSlope.getValue();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }
    
    /**
     * Available in any mode once a wheel circumference reply has succeeded.
     */
    @Override
    public float getWheelCircumference() {
        synchronized (state) {
            if (state.wheelCircumference.hasValue()) {
                return state.wheelCircumference.getValue();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }
    
    @Override
    public boolean isSpindownInProgress() {
        // True only between a successful start reply and the arrival of a spindown result.
        synchronized (state) {
            return state.spindownInProgress;
        }
    }

    /**
     * Runs entirely under the state lock, so a getter never sees a reply half applied, such as a
     * mode already changed but its value not yet committed. Each case casts the packet to the
     * class matching its type. It changes state only when success() is true and then calls a
     * notify method. Those methods post Runnables, so listener code is not called from inside this
     * lock.
     */
    @Override
    public void processPacket(Packet packet) {
        synchronized (state) {
            Packet.Type packetType = packet.getType();
            switch (packetType) {
                case CPMCPWR_AssignDeviceInfoPacket: {
                    CPMCPWR_AssignDeviceInfoPacket assignDeviceInfoPacket = (CPMCPWR_AssignDeviceInfoPacket) packet;
                    // The result is only logged; listeners are not told.
                    notifyAssignDeviceInfoResponse(assignDeviceInfoPacket.success());
                    break;
                }
                case CPMCPWR_EnableAntRadioPacket: {
                    CPMCPWR_EnableAntRadioPacket enableAntRadioPacket = (CPMCPWR_EnableAntRadioPacket) packet;
                    notifyEnableAntRadioResponse(enableAntRadioPacket.success());
                    break;
                }
                case CPMCPWR_FactoryCalibratePacket: {
                    CPMCPWR_FactoryCalibratePacket factoryCalibratePacket = (CPMCPWR_FactoryCalibratePacket) packet;
                    if (factoryCalibratePacket.success()) {
                        // The whole packet is kept so that getFactoryCalibrateStrainTicks can read
                        // the strain ticks later. A failed reply keeps any earlier successful one.
                        state.factoryCalibrate = factoryCalibratePacket;
                        notifyFactoryCalibrateResponse(true, factoryCalibratePacket.getStrainTicks());
                    } else {
                        notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                }
                case CPMCPWR_InitSpindownPacket: {
                    CPMCPWR_InitSpindownPacket spindownPacket =  (CPMCPWR_InitSpindownPacket) packet;
                    // Taken straight from the success flag, so a failed start also clears a flag
                    // left set by an earlier start.
                    state.spindownInProgress = spindownPacket.success();
                    if (state.spindownInProgress)
                        notifySpindownStarted();
                    else 
                        notifySpindownFailed();
                    break; 
                }
                case CPMCPWR_ReadAccelerometerPacket: {
                    CPMCPWR_ReadAcceleromoterPacket readAcceleromoterPacket = (CPMCPWR_ReadAcceleromoterPacket) packet;
                    if (readAcceleromoterPacket.success()) {
                        // Stored only on success; a failed read keeps the previous info and tells
                        // listeners null.
                        state.accelerometerInfo = readAcceleromoterPacket;
                        notifyAccelerometerResponse(true, readAcceleromoterPacket);
                    } else {
                        notifyAccelerometerResponse(false, (AccelerometerInfo)null);
                    }
                    break;
                }
                case CPMCPWR_ReadCalibrationPacket: {
                    CPMCPWR_ReadCalibrationPacket readCalibrationPacket = (CPMCPWR_ReadCalibrationPacket) packet;
                    if (readCalibrationPacket.success()) {
                        state.calibrationInfo = readCalibrationPacket;
                        notifyCalibrationResponse(true, readCalibrationPacket);
                    } else {
                        notifyCalibrationResponse(false, (CalibrationInfo)null);
                    }
                    break;
                }
                case CPMCPWR_ReadDeviceCapabilitiesPacket: {
                    CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
                    if (readDeviceCapabilitiesPacket.success()) {
                        state.deviceCapabilities = readDeviceCapabilitiesPacket;
                        notifyDeviceCapabilitiesResponse(true, readDeviceCapabilitiesPacket.getDeviceCapabilities());
                    } else {
                        notifyDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                }
                case CPMCPWR_ReadDeviceInfoPacket: {
                    CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (readDeviceInfoPacket.success()) {
                        state.deviceInfo = readDeviceInfoPacket;
                        notifyDeviceInfoResponse(true, readDeviceInfoPacket);
                    } else {
                        notifyDeviceInfoResponse(false, (DeviceInfo)null);
                    }
                    break;
                }
                case CPMCPWR_ReadModePacket: {
                    CPMCPWR_ReadModePacket readModePacket = (CPMCPWR_ReadModePacket) packet;
                    if (readModePacket.success()) {
                        // The mode comes from the device here, and no pending values are
                        // committed.
                        state.mode = readModePacket.getBikeTrainerMode();
                        notifyModeResponse(true, state.mode);
                    } else {
                        notifyModeResponse(false, (BikeTrainerMode)null);
                    }
                    break;
                }
                case CPMCPWR_ReadTemperaturePacket: {
                    CPMCPWR_ReadTemperaturePacket readTemperaturePacket = (CPMCPWR_ReadTemperaturePacket) packet;
                    if (readTemperaturePacket.success()) {
                        state.temperature = readTemperaturePacket;
                        notifyTemperatureResponse(true, readTemperaturePacket.getTemperature());
                    } else {
                        notifyTemperatureResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                }
                case CPMCPWR_SetErgModePacket: {
                    CPMCPWR_SetErgModePacket setErgModePacket = (CPMCPWR_SetErgModePacket) packet;
                    if (setErgModePacket.success()) {
                        // The mode and the power change together under the lock. A failure leaves
                        // both the old mode and the staged watts in place and reports a null mode.
                        state.mode = BikeTrainerMode.ERG;
                        state.ergPower.commit();
                        notifySetModeResponse(true, BikeTrainerMode.ERG);
                    } else {
                        notifySetModeResponse(false, null);
                    }
                    break;
                }
                case CPMCPWR_SetGradePacket: {
                    CPMCPWR_SetGradePacket setGradePacket = (CPMCPWR_SetGradePacket) packet;
                    if (setGradePacket.success()) {
                        // Commits whatever grade is staged; with nothing staged the committed
                        // grade becomes empty.
                        state.simGrade.commit();
                        notifySetGradeResponse(true);
                    } else
                        notifySetGradeResponse(false);
                    break;
                }
                case CPMCPWR_SetResistanceModePacket: {
                    CPMCPWR_SetResistanceModePacket setResistanceModePacket = (CPMCPWR_SetResistanceModePacket) packet;
                    if (setResistanceModePacket.success()) {
                        state.mode = BikeTrainerMode.RESISTANCE;
                        state.resistance.commit();
                        notifySetModeResponse(true, BikeTrainerMode.RESISTANCE);
                    } else {
                        notifySetModeResponse(false, null);
                    }
                    break;
                }
                case CPMCPWR_SetRollingResistancePacket: {
                    CPMCPWR_SetRollingResistancePacket setRollingResistancePacket = (CPMCPWR_SetRollingResistancePacket) packet;
                    // Committed only on success, but listeners hear the flag either way.
                    if (setRollingResistancePacket.success())
                        state.rollingResistance.commit();
                    notifySetRollingResistanceResponse(setRollingResistancePacket.success());
                    break;
                }
                case CPMCPWR_SetSimModePacket: {
                    CPMCPWR_SetSimModePacket setSimModePacket = (CPMCPWR_SetSimModePacket) packet;
                    if (setSimModePacket.success()) {
                        // A SIM reply confirms weight, rolling resistance and wind resistance
                        // together, matching the three values that sendSetSimMode stages. Wind
                        // speed and grade are left to their own replies.
                        state.mode = BikeTrainerMode.SIM;
                        state.simWeight.commit();
                        state.rollingResistance.commit();
                        state.windResistance.commit();
                        notifySetModeResponse(true, BikeTrainerMode.SIM);
                    } else {
                        notifySetModeResponse(false, null);
                    }
                    break;
                }
                case CPMCPWR_SetSlopePacket: {
                    CPMCPWR_SetSlopePacket setSlopePacket = (CPMCPWR_SetSlopePacket) packet;
                    // Committed on success; the notify call below only logs the result.
                    if (setSlopePacket.success())
                        state.slope.commit();
                    notifySetSlopeResponse(setSlopePacket.success());
                    break;
                }
                case CPMCPWR_SetStandardModePacket: {
                    CPMCPWR_SetStandardModePacket setStandardModePacket = (CPMCPWR_SetStandardModePacket) packet;
                    // A level is committed only alongside the STANDARD mode, so
                    // getStandardModeLevel cannot report a level without that mode.
                    if (setStandardModePacket.success()) {
                        state.mode = BikeTrainerMode.STANDARD;
                        state.standardLevel.commit();
                        notifySetModeResponse(true, BikeTrainerMode.STANDARD);
                    } else {
                        notifySetModeResponse(false, null);
                    }
                    break;
                }
                case CPMCPWR_SetTempSlopePacket: {
                    CPMCPWR_SetTempSlopePacket setTempSlopePacket = (CPMCPWR_SetTempSlopePacket) packet;
                    if (setTempSlopePacket.success())
                        state.tempSlope.commit();
                    notifySetTempSlopeResponse(setTempSlopePacket.success());
                    break;
                }
                case CPMCPWR_SetWheelCircumferencePacket: {
                    CPMCPWR_SetWheelCircumferencePacket setWheelCircumferencePacket = (CPMCPWR_SetWheelCircumferencePacket) packet;
                    if (setWheelCircumferencePacket.success())
                        state.wheelCircumference.commit();
                    notifySetWheelCircumferenceResponse(setWheelCircumferencePacket.success());
                    break;
                }
                case CPMCPWR_SetWindResistancePacket: {
                    CPMCPWR_SetWindResistancePacket setWindResistancePacket = (CPMCPWR_SetWindResistancePacket) packet;
                    if (setWindResistancePacket.success())
                        state.windResistance.commit();
                    notifySetWindResistanceResponse(setWindResistancePacket.success());
                    break;
                }
                case CPMCPWR_SetWindSpeedPacket: {
                    CPMCPWR_SetWindSpeedPacket setWindSpeedPacket = (CPMCPWR_SetWindSpeedPacket) packet;
                    if (setWindSpeedPacket.success())
                        state.windSpeed.commit();
                    notifySetWindSpeedResponse(setWindSpeedPacket.success());
                    break;
                }
                case CPMCPWR_TestOpPacket: {
                    CPMCPWR_TestOpPacket testOpPacket =  (CPMCPWR_TestOpPacket) packet;
                    notifyTestOpticalResponse(testOpPacket.success());
                    break;
                }
                // This case and the next handle packet types without the R and do no cast or
                // success check. A grade packet always commits simGrade and reports success. A
                // rolling-resistance packet reports success without committing rollingResistance.
                case CPMCPW_SetGradePacket: {
                    state.simGrade.commit();
                    notifySetGradeResponse(true);
                    break;
                }
                case CPMCPW_SetRollingResistancePacket: {
                    notifySetRollingResistanceResponse(true);
                    break;
                }
                case CPMCPW_SpindownResultPacket: {
                    // No success check is made. The result ends the in-progress flag even if no
                    // successful start reply was seen, and it is stored before the notify call
                    // posts its work.
                    CPMCPW_SpindownResultPacket spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;
                    state.lastSpindownResult = spindownResultPacket;
                    state.spindownInProgress = false;
                    notifySpindownComplete(spindownResultPacket);
                    break;
                }
                default: {
                    // Ignore all other packets.
                    break;
                }
            }
        }
    }
    
    @Override
    public void removeListener(Listener listener) {
        // Removal under the lock. A Runnable already iterating the set can still call this
        // listener once more.
        synchronized (state) {
            listeners.remove(listener);
        }
    }
    
    // Commands ....................................................................................

    public void sendAssignDeviceInfo(int productId, long serialNumber) {
        // Like every send method, it returns once the request is handed to executeWriteCommand,
        // and the reply arrives later through processPacket. For this request the reply is only
        // logged.
        log.i("sendAssignDeviceInfo", productId, serialNumber);
        executeWriteCommand(CPMCPWR_AssignDeviceInfoPacket.encodeRequest(ANT_TOKEN, productId, serialNumber), Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
    }
    
    public void sendEnableAntRadio(boolean enable) {
        log.i("sendEnableAntRadio", enable);
        executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enable), Packet.Type.CPMCPWR_EnableAntRadioPacket);
    }
    
    /**
     * The payload byte is passed unchanged to the encoder along with ANT_TOKEN. The strain ticks
     * from a successful reply become readable through getFactoryCalibrateStrainTicks.
     */
    public void sendFactoryCalibrateRequest(byte payload) {
        log.i("sendFactoryCalibrateRequest", payload);
        executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(ANT_TOKEN, payload), Packet.Type.CPMCPWR_FactoryCalibratePacket);
    }
    
    @Override
    public void sendGetAccelerometerInfo() {
        // Read requests stage nothing; the reply stores the returned packet on success.
        log.i("sendGetAccelerometerInfo");
        executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
    }
    
    @Override
    public void sendGetBikeTrainerMode() { 
        log.i("sendGetBikeTrainerMode");
        // The reply overwrites the mode directly, which can change what every mode-gated getter
        // returns.
        executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket);
    }
    
    @Override
    public void sendGetCalibrationInfo() {
        log.i("sendGetCalibrationInfo");
        executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(ANT_TOKEN), Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }
    
    @Override
    public void sendGetDeviceCapabilities() {
        log.i("sendGetDeviceCapabilities");
        executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(ANT_TOKEN), Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
    }
    
    @Override
    public void sendGetDeviceInfo() {
        log.i("sendGetDeviceInfo");
        executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(ANT_TOKEN), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }
    
    @Override
    public void sendGetTemperature() {
        log.i("sendGetTemperature");
        executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
    }
    
    /**
     * The pending value is set under the lock before the write. Even a reply that arrives at once
     * therefore finds the value to commit. The write itself happens outside the lock. No range
     * check is applied to watts.
     */
    @Override
    public void sendSetErgMode(int watts) {
        log.i("sendSetErgMode", watts);
        synchronized (state) {
            state.ergPower.setPending(watts);
        }
        executeWriteCommand(CPMCPWR_SetErgModePacket.encodeRequest(watts), Packet.Type.CPMCPWR_SetErgModePacket);
    }
    
    @Override
    public void sendSetResistanceMode(float resistance) {
        log.i("sendSetResistanceMode", resistance);
        // The range 0 to 1 is inclusive and is checked before any state changes. A value such as
        // 1.5 throws and leaves the previous pending resistance untouched, while 0 and 1 pass.
        if (resistance < 0f || resistance > 1f)
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
        synchronized (state) {
            state.resistance.setPending(resistance);
        }
        executeWriteCommand(CPMCPWR_SetResistanceModePacket.encodeRequest(resistance), Packet.Type.CPMCPWR_SetResistanceModePacket);
    }
    
    @Override 
    public void sendSetSimMode(float totalInertia, float staticResistance, float windResistance) {
        log.i("sendSetSimMode", totalInertia, staticResistance, windResistance, windResistance);
        // All three values are staged in one locked block. A SIM reply processed under the same
        // lock therefore commits either none or all three of the new values.
        synchronized (state) {
            state.simWeight.setPending(totalInertia);
            state.rollingResistance.setPending(staticResistance);
            state.windResistance.setPending(windResistance);
        }
        executeWriteCommand(CPMCPWR_SetSimModePacket.encodeRequest(totalInertia, staticResistance, windResistance), Packet.Type.CPMCPWR_SetSimModePacket);
    }
    
    @Override
    public void sendSetSimModeGrade(float grade) {
        log.i("sendSetSimModeGrade", grade);
        // Inclusive -1 to 1, the range the grade request encodes. The exception text names
        // sendSetGrade.
        if (grade < -1f || grade > 1f)
            throw new IllegalArgumentException("sendSetGrade Input must be between -1 & 1");
        // Staged only after the range check passes. For example, 1.2 throws and leaves the earlier
        // pending grade in place.
        synchronized (state) {
            state.simGrade.setPending(grade);
        }
        executeWriteCommand(CPMCPWR_SetGradePacket.encodeRequest(grade), Packet.Type.CPMCPWR_SetGradePacket);
    } 
    
    @Override
    public void sendSetSimModeRollingResistance(float rollingResistance) {
        log.i("sendSetSimModeRollingResistance", rollingResistance);
        // Either the rolling-resistance reply or a later successful SIM mode reply commits this
        // staged value.
        synchronized (state) {
            state.rollingResistance.setPending(rollingResistance);
        }
        executeWriteCommand(CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistance), Packet.Type.CPMCPWR_SetRollingResistancePacket);
    }
    
    @Override
    public void sendSetSimModeWindResistance(float windResistance) {
        log.i("sendSetWindResistence", windResistance);
        // Either the wind-resistance reply or a SIM mode reply commits this value, whichever
        // succeeds first.
        synchronized (state) {
            state.windResistance.setPending(windResistance);
        }
        executeWriteCommand(CPMCPWR_SetWindResistancePacket.encodeRequest(windResistance), Packet.Type.CPMCPWR_SetWindResistancePacket);
    }
    
    @Override
    public void sendSetSimModeWindSpeed(float windSpeed) {
        log.i("sendSetSimModeWindSpeed", windSpeed);
        // Both ends are inclusive: 30 is accepted and 30.5 throws before anything is staged.
        if (windSpeed < 0f || windSpeed > 30f)
            throw new IllegalArgumentException("sendSetSimModeWindSpeed Input must be between 0 & 30");
        synchronized (state) {
            state.windSpeed.setPending(windSpeed);
        }
        executeWriteCommand(CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeed), Packet.Type.CPMCPWR_SetWindSpeedPacket);
    }
    
    public void sendSetSlope(float slope) {
        log.i("sendSetSlope", slope);
        synchronized (state) {
            state.slope.setPending(slope);
        }
        // Here the token follows the value, whereas the assign, calibrate and read encoders take
        // it first.
        executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slope, ANT_TOKEN), Packet.Type.CPMCPWR_SetSlopePacket);
    }
    
    @Override
    public void sendSetStandardMode(int level) {
        log.i("sendSetStandardMode", level);
        // Both ends are inclusive: 0 and 9 are accepted, while 10 or -1 throws.
        if (level < 0 || level > 9)
            throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
        synchronized (state) {
            state.standardLevel.setPending(level);
        }
        executeWriteCommand(CPMCPWR_SetStandardModePacket.encodeRequest(level), Packet.Type.CPMCPWR_SetStandardModePacket);
    }
    
    public void sendSetTempSlope(float slope) {
        log.i("sendSetTempSlope", slope);
        synchronized (state) {
            state.tempSlope.setPending(slope);
        }
        // As with sendSetSlope, the token comes after the value.
        executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(slope, ANT_TOKEN), Packet.Type.CPMCPWR_SetTempSlopePacket);
    }
    
    @Override
    public void sendSetWheelCircumference(float wheelCircumference) {
        log.i("sendSetWheelCircumference", wheelCircumference);
        synchronized (state) {
            state.wheelCircumference.setPending(wheelCircumference);
        }
        // No range check is applied; a successful reply makes the value readable in any mode.
        executeWriteCommand(CPMCPWR_SetWheelCircumferencePacket.encodeRequest(wheelCircumference), Packet.Type.CPMCPWR_SetWheelCircumferencePacket);
    }
    
    @Override
    public void sendStartSpindown() {
        log.i("sendStartSpindown");
        // Nothing is set here. spindownInProgress changes only when the start reply arrives.
        executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(), Packet.Type.CPMCPWR_InitSpindownPacket);
    }
    
    public void sendTestOptical() {
        log.i("sendTestOptical");
        // The reply is forwarded to listeners as a plain success flag; nothing is stored.
        executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
    }
    
    // Responses ...................................................................................
    
    private void notifyAssignDeviceInfoResponse(boolean success) {
        // Only logs the reply; listeners are not notified.
        log.i("notifyAssignDeviceInfoResponse", success);
    }
    
    private void notifyEnableAntRadioResponse(boolean success) {
        log.i("notifyEnableAntRadioResponse", success);
    }
    
    private void notifyFactoryCalibrateResponse(boolean success, int strainTicks) {
        // Only logs. The strain ticks reach callers solely through getFactoryCalibrateStrainTicks.
        log.i("notifyFactoryCalibrateResponse", success, strainTicks);
    }
    
    private void notifyAccelerometerResponse(boolean success, final AccelerometerInfo accelerometerInfo) {
        log.i("notifyReadAcceleromoterResponse", success, accelerometerInfo);
        // Nothing is posted when no listener is registered, so a listener added after this check
        // misses this reply. When the set is not empty, the Runnable reads listeners at the time
        // it runs.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetAccelerometerInfoResponse(success, accelerometerInfo);
                }
            }
        });
    }
    
    private void notifyCalibrationResponse(boolean success, final CalibrationInfo calibrationInfo) {
        log.i("notifyReadCalibrationResponse", success, calibrationInfo);
        // A failed read passes a null CalibrationInfo to listeners along with false.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetCalibrationInfoResponse(success, calibrationInfo);
                }
            }
        });
    }
    
    private void notifyDeviceCapabilitiesResponse(boolean success, final int deviceCapabilities) {
        log.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
        // A failure reaches listeners as false together with Integer.MIN_VALUE.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener: listeners) {
                    listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
                }
            }
        });
    }
    
    private void notifyDeviceInfoResponse(boolean success, final DeviceInfo deviceInfo) {
        log.i("notifyReadDeviceInfoResponse", success, deviceInfo);
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetDeviceInfoResponse(success, deviceInfo); 
                }
            }
        });
    }
    
    private void notifyModeResponse(boolean success, final BikeTrainerMode mode) {
        log.i("notifyReadModeResponse", success, mode);
        // Used only for read-mode replies. Set-mode replies go through notifySetModeResponse.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetBikeTrainerModeResponse(success, mode);
                }
            }
        });
    }
    
    private void notifyTemperatureResponse(boolean success, final int temperature) {
        log.i("notifyReadTemperatureResponse", success, temperature);
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetTemperatureResponse(success, temperature);
                }
            }
        });
    }
    
    private void notifySetModeResponse(boolean success, final BikeTrainerMode mode) {
        log.i("notifySetBikeTrainerModeResponse", success, mode);
        // Shared by all four mode-set replies (ERG, resistance, SIM, standard). A failure reports
        // a null mode.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetBikeTrainerModeResponse(success, mode);
                }
            }
        });
    }
    
    private void notifySetGradeResponse(boolean success) {
        log.i("notifySetGradeResponse", success);
        // Reached from both grade packet types; the one without a success flag always passes true.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetSimModeGradeResponse(success);
                }
            }
        });
    }
    
    private void notifySetRollingResistanceResponse(boolean success) {
        log.i("notifySetRollingResistanceResponse", success);
        // Also reached with true from the rolling-resistance packet type that commits nothing.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetSimModeRollingResistanceResponse(success);
                }
            }
        });
    }
    
    private void notifySetSlopeResponse(boolean success) {
        // Only logs. Slope changes reach callers through getSlope, not through a callback.
        log.i("notifySetSlopeResponse", success);
    }
    
    private void notifySetTempSlopeResponse(boolean success) {
        // Only logs. Use getTempSlope to see the confirmed value.
        log.i("notifySetTempSlopeResponse", success);
    }
    
    private void notifySetWheelCircumferenceResponse(boolean success) {
        log.i("notifySetWheelCircumferenceResponse", success);
        // The same pattern as the other posting notifiers: an empty set means nothing is posted.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetWheelCircumferenceResponse(success);
                }
            }
        });
    }
    
    private void notifySetWindResistanceResponse(boolean success) {
        log.i("notifySetWindResistanceResponse", success);
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetSimModeWindResistanceResponse(success);
                }
            }
        });
    }
    
    private void notifySetWindSpeedResponse(boolean success) {
        log.i("notifySetWindSpeedResponse", success);
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetSimModeWindSpeedResponse(success);
                }
            }
        });
    }

    /**
     * Unlike the other notifiers, this one posts even when no listener is registered. The posted
     * work also reports the result to analytics and submits the spindown form, and listeners are
     * called only after both.
     */
    private void notifySpindownComplete(final SpinDownResult result) {
        log.i("notifySpindownComplete", result);
        // Fully qualified to tell the capability type apart from the DeviceInfo returned by
        // getDeviceInfo. The lookup goes through the observer, not through this helper's state.
        final com.ralrevio.connector.capabilities.DeviceInfo deviceInfo = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
                .getCurrentCapability(Capability.CapabilityType.DeviceInfo);
        // Without that capability the post is skipped entirely. Analytics, the form and every
        // listener callback are then lost for this result, although processPacket has already
        // stored it and cleared the in-progress flag.
        if (deviceInfo != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    // The time is converted to long only for the analytics call; the form below
                    // receives getTime() as is.
                    GoogleAnalytics.spindownComplete(context, getObserver().getProductType(), (long) result.getTime());
                    String serial = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
                    // A missing serial number or firmware revision is sent as "?", so the form is
                    // still submitted.
                    if (serial == null)
                        serial = "?";
                    String version = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
                    if (version == null)
                        version = "?";
                    // Runs in the posted Runnable. The product type name, serial, time,
                    // temperature, offset and firmware revision are passed in that order.
                    KICKRSpindownFormSubmitter.submitSpindownForm(getObserver().getProductType().name(), serial, 
                            result.getTime(), result.getTemp(), result.getOffset(), version);
                    for (Listener listener : listeners) {
                        listener.onSpindownComplete(result);
                    }
                }
            });
        } else {
            log.e("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
        }
    }
    
    private void notifySpindownFailed() {
        log.i("notifySpindownFailed");
        // Only listeners are told; a failed start triggers no analytics.
        if (this.listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSpindownFailed();
                }
            }
        });
    }
    
    private void notifySpindownStarted() {
        log.i("notifySpindownStarted");
        // Posted only when a start reply's success flag set spindownInProgress.
        if (this.listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSpindownStarted();
                }
            }
        });
    }
    
    private void notifyTestOpticalResponse(boolean success) {
        log.i("notifyTestOpticalResponse", success);
        // Forwards the optical test reply to listeners without storing anything.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners) {
                    listener.onTestOpticalResponse(success);
                }
            }
        });
    }
    
    @Override
    protected void clearListeners() {
        // Once the set is cleared, posted Runnables that have not yet started iterating find it
        // empty and call nobody.
        synchronized (state) {
            listeners.clear();
        }
    }
    
}

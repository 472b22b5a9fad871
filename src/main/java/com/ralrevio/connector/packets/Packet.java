/*
 * Defines the abstract base for decoded characteristic packets and the static factory that turns a
 * BTLECharacteristic into the matching packet subclass. Each packet carries a Type constant and a
 * reception time, both fixed in a protected constructor. Callers pass a characteristic to create,
 * which switches on the characteristic's own type. It then either builds a packet directly or
 * hands the characteristic to a family-level create method for the control-point characteristics.
 * Any exception raised while reading or parsing is absorbed by create, which logs it and returns
 * null, so every caller of create must be ready for a null result.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;

/**
 * Represents a packet that can be read or written to a characteristic.
 */
public abstract class Packet {
    /**
     * Shared by all calls to create; its only use here is reporting unsupported characteristic
     * types and failed parses.
     */
    private static final Logger logger = new Logger("Packet");

    /**
     * Tags each concrete packet so callers can branch on getType or isType without instanceof
     * checks; each subclass passes its own constant to the Packet constructor.
     */
    public enum Type {
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToNordicDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetErgModePacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetResistanceModePacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetSimModePacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetStandardModePacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        
        RSCM_Packet, // Run Speed Cadence Measurement Packet
        
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        
        TXMAC_Packet,
        MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket,
        
        FCP_RebootPacket,
        FCP_DataPacket,
        DFUCP_ExitDfuPacket,
        DFUCP_ActivateAndResetPacket,
        DFU_DataPacket,
        FCP_GoToNordicModePacket,
        
        DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,
        DTCPR_DataPacket,
        
        TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartEndPacket,
        TXCPE_ActivityStorageChangedPacket,
        ;
    }

    /**
     * Set once by the constructor and never changed, so a packet cannot change kind after it is
     * built.
     */
    private final Type packetType;

    /**
     * Either supplied by the caller or taken from the wall clock when the object is built; it is
     * never updated afterwards.
     */
    private final long receptionTimeMs;

    /**
     * Used when the caller already knows when the data arrived, for example to keep a packet's
     * timestamp when rebuilding it from stored values.
     */
    protected Packet(Type packetType, long receptionTimeMs) {
        this.packetType = packetType;
        this.receptionTimeMs = receptionTimeMs;
    }

    /**
     * Stamps the packet with System.currentTimeMillis() at construction, so the time reflects when
     * parsing ran, not when the radio received the bytes.
     */
    protected Packet(Type packetType) {
        this.packetType = packetType;
        this.receptionTimeMs = System.currentTimeMillis();
    }

    /**
     * Returns whichever time the constructor stored; with the one-argument constructor this is
     * epoch milliseconds.
     */
    public long getReceptionTimeMsSinceRef() {
        return receptionTimeMs;
    }

    public Type getType() {
        return packetType;
    }

    /**
     * Identity comparison is enough because enum constants are singletons; a null argument simply
     * yields false.
     */
    public boolean isType(Type otherType) {
        return getType() == otherType;
    }

    /**
     * @param aBtlechar
     * @return The Packet represented by this BTLECharacteristic or null
     */
    public static Packet create(BTLECharacteristic aBtlechar) {
        // The whole parse sits inside one try so that a short byte array, a bad value or a null
        // type produces a logged null rather than an exception reaching the caller.
        try {
            // Read once up front because the speed, cadence and heart-rate branches parse the raw
            // bytes themselves, while the other branches take the characteristic or its decoded
            // form.
            byte[] value = aBtlechar.getValue();
            BTLECharacteristic.Type btletype = aBtlechar.getType();

            // A null characteristic type makes this switch throw NullPointerException, which the
            // catch below turns into a null return. Types with no case fall through to the log
            // call below.
            switch (btletype) {
                case BATTERY_LEVEL:
                    return new BatteryLevelPacket(aBtlechar.decode());

                case BATTERY_LEVEL_STATE:
                    return new LevelStatePacket(aBtlechar.decode());

                case BATTERY_POWER_STATE:
                    // These constructors take the whole characteristic, so each packet class reads
                    // the value in its own way.
                    return new PowerStatePacket(aBtlechar);

                case CYC_POWER_METER_MEASUREMENT:
                    // Family-level create methods choose the concrete packet subclass themselves,
                    // so these branches can return any subclass of their family, or whatever that
                    // method returns on its own.
                    return CPMM_Packet.create(aBtlechar);

                case CYC_POWER_METER_CONTROL_POINT:
                    return CPMCPS_Packet.create(aBtlechar);

                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    return CPMCPW_Packet.create(aBtlechar);

                case CYC_SPEED_CADENCE_MEASUREMENT:
                    // Measurement packets built from raw bytes index the array directly; a value
                    // shorter than the format needs throws ArrayIndexOutOfBoundsException, which
                    // ends up as a null result here.
                    return new CSCM_Packet(value);

                case DEVICE_FIRMWARE_REV:
                    return new FirmwareRevisionPacket(aBtlechar);

                case DEVICE_HARDWARE_REV:
                    return new HardwareRevisionPacket(aBtlechar);

                case DEVICE_MANUFACTURER_NAME:
                    return new ManufacturerNamePacket(aBtlechar);

                case DEVICE_MODEL_NUMBER:
                    return new ModelNumberPacket(aBtlechar);

                case DEVICE_SERIAL_NUMBER:
                    return new SerialNumberPacket(aBtlechar);

                case DEVICE_SOFTWARE_REV:
                    return new SoftwareRevisionPacket(aBtlechar);

                case DEVICE_SYSTEM_ID:
                    return new SystemIdPacket(aBtlechar);

                case GENERAL_APPEARANCE:
                    return new AppearencePacket(aBtlechar.decode());

                case GENERAL_DEVICE_NAME:
                    return new DeviceNamePacket(aBtlechar);

                case HEARTRATE_MEASUREMENT:
                    return new HRM_Packet(value);

                case FIRMWARE_DEBUG:
                    return new FD_Packet(aBtlechar);

                case DISPLAY_CONTROL_POINT:
                    return DCP_Packet.create(aBtlechar);

                case FIRMWARE_CONTROL_POINT:
                    return FCP_Packet.create(aBtlechar);

                case NORDIC_DFU_CONTROL_POINT:
                    return DFUCP_Packet.create(aBtlechar);

                case SCALE_CONTROL_POINT:
                    return new WeightScaleControlPointPacket(aBtlechar);

                case DATA_TRANSFER_CONTROL_POINT:
                    return DTCP_Packet.create(aBtlechar);

                case WAHOO_CONNECTION_CONTROL_POINT:
                    return WCCP_Packet.create(aBtlechar);
                    
                case RUN_SPEED_CADENCE_MEASUREMENT:
                    return new RSCM_Packet(value);
                    
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    return new TXMAC_Packet(aBtlechar.decode());
                    
                case TICKRX_CONTROL_POINT:
                    // Unlike the other control-point families, this one receives the decoded value
                    // rather than the characteristic.
                    return TXCP_Packet.create(aBtlechar.decode());
                    
                case MOTION_ANALYSIS_MEASUREMENT:
                    return new MAM_Packet(aBtlechar.decode());
            }

            // Reached only when the switch had no case for the type; logs the type and falls
            // through to return null.
            logger.e("create packet not supported", btletype);

        } catch (Exception e) {
            // Logs only the message, then prints the full stack trace so the failing parser can be
            // found.
            logger.e("create", e.getMessage());
            e.printStackTrace();
        }
        // Single exit for both the unsupported-type path and the exception path; a non-null result
        // comes only from a matching case.
        return null;
    }

}

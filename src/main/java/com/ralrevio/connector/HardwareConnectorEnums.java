package com.ralrevio.connector;

/**
 * State and error enums reported by the HardwareConnector and its sensor connections.
 */
public class HardwareConnectorEnums {

    /**
     * State of a network's radio hardware.
     */
    public enum HardwareConnectorState {
        HARDWARE_READY,
        HARDWARE_NOT_ENABLED,
        HARDWARE_NOT_SUPPORTED,
        ;

        /**
         * @return true only for HARDWARE_READY
         */
        public boolean ready() {
            return this == HARDWARE_READY;
        }
    }

    /**
     * Connection state of a sensor.
     */
    public enum SensorConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    /**
     * Errors a sensor connection reports to its listener.
     */
    public enum SensorConnectionError {
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_INTERUPTED,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_UNEXPECTED_DFU_DEVICE,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_WRITE_DESCRIPTOR_ERROR,
    }

}

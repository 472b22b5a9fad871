package com.ralrevio.connector.capabilities;

import java.util.UUID;

public interface ConfirmConnection extends Capability {

    /**
     * Codes do not follow declaration order (ADMIN is 1, MASTER is 0), so send getCode() rather
     * than ordinal().
     */
    public enum Role {
        
        ADMIN(0x01), 
        
        MASTER(0x00),;

        private final byte code;

        Role(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Values reported as lastError alongside a state change.
     */
    public enum Error {

        CONNECTION_ID_MISMATCH,

        DEVICE_ERROR,

        TIMEOUT,

    }

    public enum State {

        ACCEPTED,

        FAILED,

        READY,

        REJECTED,

        WAITING_SETUP,

        WAITING_USER_CONFIRMATION,;

        /**
         * True only for the two waiting states; READY, ACCEPTED, REJECTED and FAILED all return
         * false.
         */
        public boolean isBusy() {
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
    }

    
    /**
     * Add the specified listener.
     * 
     * @param listener
     */
    public void addListener(ConfirmConnection.Listener listener);

    /**
     * Remove the specified listener.
     * 
     * @param listener
     */
    public void removeListener(ConfirmConnection.Listener listener);

    
    /**
     * Request for user confirmation with the specified parameters. Will generate
     * {@link ConfirmConnection.Listener#onConfirmationProcedureStateChange(State, Error)}
     * events.
     * 
     * @param role
     * @param deviceName
     * @param appUuid
     * @param appName
     */
    public boolean requestConfirmation(ConfirmConnection.Role role, String deviceName, UUID appUuid, String appName);

    public boolean requestReconfirmation();

    public interface Listener {
        
        /**
         * Called when the user accepts the connection requested by
         * {@link ConfirmConnection#requestConfirmation(Role, String, UUID, String)}.
         */
        public void onUserAccept();

        public void onConfirmationProcedureStateChange(State newState, Error lastError);
    }

    public Role getRole();

    public State getState();

    public Error getLastError();

    public String getDeviceName();

    public UUID getAppUuid();

    public String getAppName();
}

/*
 * Holds the sleep-on-disconnect setting from a response and builds the request that sets it as a
 * single 0 or 1 byte.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    private final int sleepOnDisconnect;

    public DCPR_SleepOnDisconnectPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_SleepOnDisconnectPacket, rspCode);

        if (successfull()) {
            this.sleepOnDisconnect = Convert.decode1Byte(payload[2]);
        } else {
            // A failed response leaves 0 here, so isSleepOnDisconnect reports false.
            this.sleepOnDisconnect = 0;
        }
    }

    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }

    public boolean isSleepOnDisconnect() {
        // Only exactly 1 counts as enabled; any other value, 2 included, reads as false.
        return sleepOnDisconnect == 1;
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Writes 1 or 0, the same values isSleepOnDisconnect tests for.
     */
    public static byte[] encodeRequest(boolean sleepOnDisconnect) {
        return new byte[] { DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(), (byte) (sleepOnDisconnect ? 1 : 0) };
    }

}

package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Abstract command on a BLE GATT characteristic, tracking how often and when it was attempted.
 */
public abstract class BTLECommand {

    public enum CommandType {
        READ, SET_INDIC, SET_NOTIF, WRITE
    }

    /**
     * Guarded by synchronizing on the stats instance, as every accessor does.
     */
    private static class CommandStats {
        long lastTime; // last time the command was executed
        int count = 0; // number of times the command has been executed
    }

    private final BTLECharacteristic characteristic; // characteristic the command acts on

    private final CommandStats stats = new CommandStats();

    public BTLECommand(BTLECharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * Commands are equal when they have the same concrete class and the same characteristic.
     * Payload and enable flag are not compared, so two writes with different data on one
     * characteristic compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommand other = (BTLECommand) obj;
        if (characteristic == null) {
            if (other.characteristic != null)
                return false;
        } else if (!characteristic.equals(other.characteristic))
            return false;
        return true;
    }

    public abstract CommandType getCommandType();

    /**
     * The BTLE characteristic the command acts on.
     */
    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattCharacteristic getRawCharacteristic() {
        return characteristic.getRawCharacteristic1();
    }

    public int getCount() {
        synchronized (stats) {
            return stats.count;
        }
    }

    /**
     * Returns the elapsed number of milliseconds since the last command execution.
     */
    public long getElapsedMillis() {
        // Before the first recordAttempt, lastTime is 0, so the result is the full epoch time in
        // milliseconds.
        synchronized (stats) {
            long now = System.currentTimeMillis();
            return now - stats.lastTime;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((characteristic == null) ? 0 : characteristic.hashCode());
        return result;
    }

    /**
     * Stamps the time and increments the count together under the lock, so readers never see one
     * updated without the other.
     */
    public void recordAttempt() {
        synchronized (stats) {
            stats.lastTime = System.currentTimeMillis();
            stats.count++;
        }
    }
}

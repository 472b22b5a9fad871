/*
 * A characteristic write carrying a payload and the Packet.Type it was made for; sendWrite stores
 * the payload on the characteristic, and hasPendingWrite finds waiting writes by packet type.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.packets.Packet;

/**
 * A BLE command to write a BluetoothGattCharacteristic with a given payload.
 */
class WriteCommand extends BTLECommand {

    private final String label;
    private final Packet.Type packetType;
    private final byte[] payload;
    
    public WriteCommand(BTLECharacteristic characteristic, byte[] payload, Packet.Type packetType) {
        super(characteristic);
        this.payload = payload;
        this.packetType = packetType;
        // Built once and returned by toString; it shows the packet type but not the payload.
        label = "BTLECommandWrite [" + characteristic + " " + packetType + "]";
    }
    
    /**
     * The payload is not compared here or in hashCode, so two writes of the same packet type that
     * BTLECommand equality accepts are equal, and queueCommand replaces the waiting one with the
     * newer payload.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        WriteCommand other = (WriteCommand) obj;
        if (packetType != other.packetType)
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.WRITE;
    }

    public Packet.Type getPacketType() {
        return packetType;
    }

    /**
     * Read twice by sendWrite: once for setValue and once for the hex log.
     */
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((packetType == null) ? 0 : packetType.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return label;
    }

}

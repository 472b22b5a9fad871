/*
 * Base for helpers that send commands by writing to one control-point characteristic over the GATT
 * connection. The observer must also supply the GATT queue. Each write is queued and, if the queue
 * accepts it, execution of the queue is started at once. Overloads fill in the helper's own
 * characteristic or wrap a single byte.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

import java.util.UUID;

public abstract class ControlPointHelper extends CharacteristicHelper {
	
	private static final Logger log = new Logger(ControlPointHelper.class);
	
	public interface Observer extends CharacteristicHelper.Observer {
		BTLEGatt getBlteGatt();
	}
	
	private final BTLECharacteristic characteristic;
	
	public ControlPointHelper(Observer observer, BTLECharacteristic characteristic) {
		super(observer);
		
		this.characteristic = characteristic;
	}
	
    public BTLECharacteristic getCharacteristic() {
		return characteristic;
	}
    
    public UUID getCharacteristicUUID() {
		return characteristic.getUuid();
	}
	
    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic, byte value, Packet.Type packetType) {
    	return executeWriteCommand(characteristic, new byte[] { value }, packetType);
    }
    
    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic, byte[] value, Packet.Type packetType) {
		
    	// A disabled helper returns QUEUE_DISABLED without touching the GATT queue.
    	if (!isEnabled()) {
			log.i("executeWriteCommand cannot send, helper is disabled");
			return BTLEQueueResult.QUEUE_DISABLED;
		}
    	
        BTLEGatt bleGatt = getCpObserver().getBlteGatt();
        
        BTLEQueueResult queueResult = bleGatt.queueCommand(characteristic.createWrite(value, packetType));
		
		// Queue processing is started only after the queue has accepted the write; a rejected
		// write is returned as is, and nothing else is executed.
		if (queueResult.success())
			bleGatt.executeCurrentCommandAndCheckNext();
		
        return queueResult;
		
	}
	
    protected BTLEQueueResult executeWriteCommand(byte value, Packet.Type packetType) {
    	return executeWriteCommand(this.characteristic, new byte[] { value }, packetType);
    }
    
    protected BTLEQueueResult executeWriteCommand(byte[] value, Packet.Type packetType) {
    	return executeWriteCommand(this.characteristic, value, packetType);
    }
	
	protected Observer getCpObserver() {
		// The only constructor takes the narrower Observer type and passes it to the base class,
		// so this cast holds.
		return (Observer) getObserver();
	}
	
}

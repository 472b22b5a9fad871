/*
 * Serializes GATT operations so that only one read, write or descriptor command is in flight on
 * the host's BluetoothGatt at a time. Callers add commands with queueCommand while the queue is
 * enabled, then executeNext restarts a Poller whose callback, pollQueue, takes the head into
 * workingCommand, sends it through sendCommand, and later resends or drops it if no completion
 * arrives. Completion callbacks reach markCharacteristicCompleted or markDescriptorCompleted,
 * which clear workingCommand and call executeNext so the next poll sends the following command.
 * Every field lives in one QueueState whose monitor guards all reads and writes, including the
 * platform calls made from pollQueue. disable empties everything and stops polling until enable is
 * called.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.BTLECommand.CommandType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;
import com.ralrevio.connector.util.threading.Poller;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Asynchronous GATT command queue.
 */
class BTLEGattCommandQueue {
    private static final Logger logger = new Logger("BTLEGattCommandQueue");
    
    // //////////////////////////////////////////////////////
    // Host
    // //////////////////////////////////////////////////////

    interface GattHost {
        /**
         * Read on every poll tick; when it returns null the tick only logs and changes nothing.
         */
        public BluetoothGatt getGatt();
        /**
         * Receives the error from a send that the platform rejected; the command stays in flight
         * and goes through the timeout and resend path.
         */
        public void onError(SensorConnectionError sce);
    }
    
    // //////////////////////////////////////////////////////
    // Queue
    // //////////////////////////////////////////////////////
    
    private final QueueState state = new QueueState();
    private final GattHost host;
    private final Poller poller;
    
    /**
     * The Poller built with 1000 calls pollQueue from onPoll; in this class it is restarted only
     * from executeNext and stopped by pollQueue, executeNext or disable.
     */
    BTLEGattCommandQueue(GattHost host) {
        this.host = host;
        this.poller = new Poller(1000) {
            @Override
            protected void onPoll() {
                pollQueue();
            }
        };
    }
    
    // //////////////////////////////////////////////////////
    // State
    // //////////////////////////////////////////////////////
    
    private static class QueueState {
        /**
         * Starts false, so queueCommand answers QUEUE_DISABLED until enable is called.
         */
        boolean enabled = false;
        /**
         * Commands waiting to be sent, head first; a command leaves this queue when pollQueue
         * takes it into workingCommand.
         */
        final Queue<BTLECommand> queue = new LinkedList<BTLECommand>();
        /**
         * The one command sent and awaiting its completion, or null; while it is set pollQueue
         * sends nothing new from the queue.
         */
        BTLECommand workingCommand;
    }
    
    // //////////////////////////////////////////////////////
    // Describe
    // //////////////////////////////////////////////////////

    /**
     * @param packetType - the packet type of interest
     * 
     * @return true if there is a pending packet of the provided type.
     * 
     * @see #queueCommand(BTLECommand)
     */
    public boolean hasPendingWrite(Packet.Type packetType) {
        // Only waiting commands are scanned, so a write already taken into workingCommand does not
        // count; true means a write of this type has not been sent yet.
        synchronized (state) {
            for (BTLECommand command : state.queue) {
                if (command instanceof WriteCommand) {
                    WriteCommand writeCmd = (WriteCommand) command;
                    if (writeCmd.getPacketType() == packetType) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * One toString per waiting command, head first; the in-flight command is not included and an
     * empty queue gives an empty array.
     */
    public String[] describeQueue() {
        synchronized (state) {
            String[] rv = new String[state.queue.size()];
            
            int i = 0;
            Iterator<BTLECommand> it = state.queue.iterator();
            while (it.hasNext()) {
                rv[i++] = it.next().toString();
            }
            
            return rv;
        }
    }
    
    // //////////////////////////////////////////////////////
    // Queue
    // //////////////////////////////////////////////////////

    private BluetoothGatt getGatt() {
        return host.getGatt();
    }

    private void pollQueue() {
        synchronized (state) {
            BluetoothGatt gatt = getGatt();
            
            if (gatt == null) {
                logger.e("onPoll bluetoothGatt is null");
            } else if (state.workingCommand != null) {
                // The in-flight command gets 5 * 1000 of getElapsedMillis before it is resent.
                if (state.workingCommand.getElapsedMillis() < 5 * 1000) {
                    logger.v("onPoll working on cmd", state.workingCommand);
                } else {
                    int cmdAttempt = state.workingCommand.getCount();
                    // Resends continue while getCount() is at most 3, and recordAttempt runs after
                    // every send; past that the command is dropped without telling the host, and
                    // the next tick takes the queue head.
                    if (cmdAttempt <= 3) {
                        logger.e("onPoll retrying attempt", cmdAttempt, state.workingCommand);
                        // A failed resend is reported, but the command stays in workingCommand and
                        // gets another timeout.
                        SensorConnectionError sce = sendCommand(gatt, state.workingCommand);
                        state.workingCommand.recordAttempt();
                        if (sce != null) {
                            logger.e("onPoll", sce);
                            host.onError(sce);
                        }
                    } else {
                        logger.e("onPoll retries exceeded, goodbye", state.workingCommand);
                        state.workingCommand = null;
                    }
                }
            } else {
                // poll returns null on an empty queue, which leaves workingCommand null and leads
                // to the poller stop below.
                state.workingCommand = state.queue.poll();
                if (state.workingCommand != null) {
                    logger.v("onPoll sending next command");
                    // Even when this send fails, the command stays in flight, so it is resent
                    // after the timeout rather than skipped.
                    SensorConnectionError sce = sendCommand(gatt, state.workingCommand);
                    state.workingCommand.recordAttempt();
                    if (sce != null) {
                        logger.e("onPoll", sce);
                        host.onError(sce);
                    }
                } else {
                    logger.v("onPoll no more commands, stop poll");
                    // Polling stops only when nothing is waiting or in flight; executeNext
                    // restarts it.
                    poller.stop();
                }
            }
        }
    }
    
    /**
     * Drops the in-flight command and all waiting ones without completing them, so a completion
     * callback that arrives later finds workingCommand null and returns null. queueCommand returns
     * QUEUE_DISABLED until enable runs again.
     */
    void disable() {
        synchronized (state) {
            if (state.enabled)
                logger.v("disable");
            state.enabled = false;
            state.workingCommand = null;
            state.queue.clear();
            
            poller.stop();
        }
    }
    
    /**
     * After disable the queue is empty, so executeNext here usually stops the poller; sending
     * starts again only when commands are queued and executeNext is called.
     */
    void enable() {
        synchronized (state) {
            if (!state.enabled)
                logger.v("enable");
            state.enabled = true;
            
            executeNext();
        }
    }
    
    /**
     * Restarts polling when commands wait or a command is still in flight. Otherwise the poller
     * is stopped.
     */
    void executeNext() {
        synchronized (state) {
            // queueCommand never calls this, so code that queues commands must call executeNext,
            // or enable, before anything is sent.
            if (!state.queue.isEmpty() || state.workingCommand != null) {
                logger.v("executeCurrentCommandAndCheckNext", state.queue.size());
                poller.restart(true);
            } else {
                logger.v("executeCurrentCommandAndCheckNext empty");
                poller.stop();
            }
        }
    }

    /**
     * The in-flight command is completed only when both its CommandType and its BTLECharacteristic
     * match the callback. Otherwise it stays in flight and null is returned. For example, with a
     * READ of characteristic A in flight, a WRITE callback for A returns null and the read waits
     * for its own callback or its timeout. executeNext runs in every case, so polling goes on
     * either to the next command or to keep timing the current one.
     */
    BTLECommand markCharacteristicCompleted(BTLECharacteristic characteristic, CommandType commandType) {
        synchronized (state) {
            BTLECommand rv = null;
            if (state.workingCommand != null) {
                if (state.workingCommand.getCommandType() == commandType &&
                    state.workingCommand.getCharacteristic().equals(characteristic)) {
                    rv = state.workingCommand;
                    state.workingCommand = null;
                    logger.v("markCompleted", rv.getElapsedMillis(), rv);
                } else {
                    logger.e("markCompleted exected", state.workingCommand, "received", characteristic, commandType);
                }
            } else {
                logger.e("markCompleted workingCommand is null", characteristic, commandType);
            }
            
            executeNext();
            
            return rv;
        }

    }
    
    /**
     * Matches when the in-flight command is any DescriptorCommand with an equal BTLEDescriptor;
     * the command type is not compared. A descriptor command for another descriptor stays in
     * flight, and null is returned; executeNext runs in every case.
     */
    BTLECommand markDescriptorCompleted(BTLEDescriptor descriptor) {
        synchronized (state) {

            BTLECommand rv = null;
            if (state.workingCommand != null) {
                if (state.workingCommand instanceof DescriptorCommand) {
                    DescriptorCommand descriptorCommand = (DescriptorCommand) state.workingCommand;
                    if (descriptorCommand.getDescriptor().equals(descriptor)) {
                        rv = state.workingCommand;
                        state.workingCommand = null;
                        logger.v("markCompleted", rv.getElapsedMillis(), rv);
                    }
                } else {
                    logger.e("markCompleted expected", state.workingCommand, "received", descriptor);
                }
            } else {
                logger.e("markCompleted workingCommand is null", descriptor);
            }
    
            executeNext();
    
            return rv;
        }

    }

    /**
     * Queue a BTLE GATT command for sending asynchronously.
     * <p>
     * If there is already an equal BTLECommand on the queue, it will be replaced but the new command placed at the
     * back of the queue.
     * <p>
     * E.g.
     * <UL>
     * <LI>there are no instances of ref1 or ref2 on the queue
     * <LI>queue ref1 - [ref1]
     * <LI>queue ref2 - [ref1,ref2]
     * <LI>queue ref1 - [ref2,ref1] replaces ref1 and moves it to the back, ref2 is head
     * </UL>
     * 
     * @param command - the command to queue
     * @return the result of attempting to queue the command
     * 
     * @see #hasPendingWrite(com.ralrevio.connector.packets.Packet.Type)
     */
    BTLEQueueResult queueCommand(BTLECommand command) {
        // A null command is rejected with AssertionError before the lock is taken.
        if (command == null) 
            throw new AssertionError();

        synchronized (state) {
            if (state.enabled) {
                // remove uses equals, so an equal waiting command is dropped and the new one goes
                // to the back; the in-flight command is not in the queue and is untouched.
                // WriteCommand equality ignores the payload, so a newer payload for the same
                // packet type replaces the older one.
                boolean replaced = state.queue.remove(command);
                
                state.queue.add(command);
                
                if (replaced) {
                    logger.w("queueCommand identical command replaced", command);
                    return BTLEQueueResult.QUEUE_COMMAND_REPLACED;
                } else {
                    return BTLEQueueResult.QUEUE_COMMAND_OK;
                }
                
            } else {
                logger.e("queueCommand queue is disabled", command);
                return BTLEQueueResult.QUEUE_DISABLED;
            }
        }

    }

    /**
     * Casts to the subclass that matches getCommandType, so a command's type must agree with its
     * class or the cast throws ClassCastException. Returns null when the platform accepted the
     * request and an error otherwise; completion is reported separately through the
     * mark...Completed methods.
     */
    private static SensorConnectionError sendCommand(BluetoothGatt bluetoothGatt, BTLECommand btleCommand) {
        switch (btleCommand.getCommandType()) {
        case SET_INDIC:
            return sendIndication(bluetoothGatt, (SetIndicationCommand) btleCommand);
        case SET_NOTIF:
            return sendNotification(bluetoothGatt, (SetNotificationCommand) btleCommand);
        case READ:
            return sendRead(bluetoothGatt, (ReadCommand) btleCommand);
        case WRITE:
            return sendWrite(bluetoothGatt, (WriteCommand) btleCommand);
        default:
            throw new AssertionError("Unexpected enum constant " + btleCommand.getCommandType());
        }
    }
    
    /**
     * Sets the descriptor's local value, then asks the platform to write it; a false from setValue
     * returns before any write. When the descriptor already holds a value, the command's bytes are
     * first combined with it through WFUtility.mergeByteArray. Unlike sendNotification, no
     * setCharacteristicNotification call is made.
     */
    private static SensorConnectionError sendIndication(BluetoothGatt bluetoothGatt,
            SetIndicationCommand indicationCommand) {
        BluetoothGattDescriptor btleDescriptor = indicationCommand.getRawDescriptor();
        byte[] currentValue = btleDescriptor.getValue();
        byte[] newValue = indicationCommand.getValue();

        if (currentValue != null) {
            newValue = WFUtility.mergeByteArray(currentValue, newValue);
        }

        if (!btleDescriptor.setValue(newValue)) {
            logger.e("sendIndic descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        if (bluetoothGatt.writeDescriptor(btleDescriptor)) {
            logger.v(">> GATT writeDescriptor OK", indicationCommand.getCharacteristic(), WFUtility.getHexString(newValue));
            return null;
        } else {
            logger.e(">> GATT writeDescriptor FAILED", indicationCommand.getCharacteristic(), WFUtility.getHexString(newValue));
            return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
        }
    }

    /**
     * Runs three steps in order: setValue, writeDescriptor, setCharacteristicNotification. It
     * returns at the first failure, so if the descriptor write fails, the notification call is
     * skipped.
     */
    private static SensorConnectionError sendNotification(BluetoothGatt bluetoothGatt,
            SetNotificationCommand notificationCommand) {
        BluetoothGattDescriptor btleDescriptor = notificationCommand.getRawDescriptor();

        byte[] value = notificationCommand.getValue();
        // enable is taken from the command's own value before merging and is true when either of
        // its first two bytes is positive; the value must hold at least two bytes.
        boolean enable = value[0] > 0 || value[1] > 0;

        // Merge with the descriptor's current value before writing
        byte[] currentValue = btleDescriptor.getValue();
        byte[] newValue = notificationCommand.getValue();

        if (currentValue != null) {
            newValue = WFUtility.mergeByteArray(currentValue, newValue);
        }

        if (!btleDescriptor.setValue(newValue)) {
            logger.e("sendNotif descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        if (bluetoothGatt.writeDescriptor(btleDescriptor)) {
            logger.v(">> GATT writeDescriptor OK", notificationCommand.getCharacteristic(), WFUtility.getHexString(newValue));
        } else {
            logger.e(">> GATT writeDescriptor FAILED", notificationCommand.getCharacteristic(), WFUtility.getHexString(newValue));
            return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
        }

        if (bluetoothGatt.setCharacteristicNotification(notificationCommand.getRawCharacteristic(), enable)) {
            logger.v(">> GATT setCharacteristicNotification OK", enable, notificationCommand.getCharacteristic());
            return null;
        } else {
            logger.e(">> GATT setCharacteristicNotification FAILED", enable, notificationCommand.getCharacteristic());
            return SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
        }

    }
    
    private static SensorConnectionError sendRead(BluetoothGatt bluetoothGatt,
            ReadCommand readCommand) {
        final BluetoothGattCharacteristic btleCharacteristic = readCommand.getRawCharacteristic();

        // Only tells whether the platform accepted the request; the value read arrives later.
        if (bluetoothGatt.readCharacteristic(btleCharacteristic)) {
            logger.v(">> GATT readCharacteristic OK", readCommand.getCharacteristic());
            return null;
        } else {
            logger.e(">> GATT readCharacteristic FAILED", readCommand.getCharacteristic());
            return SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR;
        }

    }
    
    private static SensorConnectionError sendWrite(BluetoothGatt bluetoothGatt,
            WriteCommand writeCommand) {
        final BluetoothGattCharacteristic btleCharacteristic = writeCommand.getRawCharacteristic();
        int mask = btleCharacteristic.getProperties();

        String writeTypeStr = "err";

        // Acknowledged writes win: a mask with both PROPERTY_WRITE and PROPERTY_WRITE_NO_RESPONSE
        // set gets WRITE_TYPE_DEFAULT. With neither bit set, the write type is left as it was and
        // the write still goes ahead.
        if ((BluetoothGattCharacteristic.PROPERTY_WRITE & mask) > 0) {
            btleCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeTypeStr = "ack";
        } else if ((BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE & mask) > 0) {
            btleCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeTypeStr = "noack";
        } else {
            logger.e("sendWrite unable to set write type for property mask", mask);
        }

        // The payload is set on the characteristic before writeCharacteristic, which sends the
        // characteristic's current value.
        if (!btleCharacteristic.setValue(writeCommand.getPayload())) {
            logger.e("sendWrite characteristic.setValue() FAILED");
            return SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
        }

        if (bluetoothGatt.writeCharacteristic(btleCharacteristic)) {
            logger.v(">> GATT writeCharacteristic OK", writeTypeStr, writeCommand, WFUtility.getHexString(writeCommand.getPayload()));
            return null;
        } else {
            logger.e(">> GATT writeCharacteristic FAILED", writeCommand, WFUtility.getHexString(writeCommand.getPayload()));
            return SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR;
        }
    }
    
}

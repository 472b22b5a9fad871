package com.ralrevio.connector.conn.devices.btle;

/**
 * Outcome of putting a command on a BTLEGatt command queue.
 */
public enum BTLEQueueResult {
    QUEUE_COMMAND_OK,
    /**
     * An equal command was already queued; it was replaced by the new one.
     */
    QUEUE_COMMAND_REPLACED,
    /**
     * The queue is disabled and the command was dropped.
     */
    QUEUE_DISABLED,
    ;

    /**
     * @return true if the command is on the queue, whether new or replacing an equal one
     */
    public boolean success() {
        return this == QUEUE_COMMAND_OK || this == QUEUE_COMMAND_REPLACED;
    }
}

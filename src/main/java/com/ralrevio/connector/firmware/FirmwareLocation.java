package com.ralrevio.connector.firmware;

/**
 * The firmware slot a device runs from, taken from the .a or .b suffix of its revision.
 */
public enum FirmwareLocation {
    A_SIDE,
    B_SIDE,
    UNKNOWN;

    /**
     * The slot to flash: A gives B and B gives A. UNKNOWN stays UNKNOWN.
     */
    public FirmwareLocation opposite() {
        switch (this) {
            case A_SIDE:
                return B_SIDE;
            case B_SIDE:
                return A_SIDE;
            default:
                return UNKNOWN;
        }
    }
}

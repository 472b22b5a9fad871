package com.ralrevio.common.display;

/**
 * Where the display takes a value from, written as one byte. DEFAULT is 0, as a new object starts
 * with it; then SYSTEM 1, GLOBAL 2 and INVALID 0xFF.
 */
public enum DisplayDataSource {

    WF_DISPLAY_DATA_SOURCE_DEFAULT(0x00),
    WF_DISPLAY_DATA_SOURCE_SYSTEM(0x01),
    WF_DISPLAY_DATA_SOURCE_GLOBAL(0x02),
    WF_DISPLAY_DATA_SOURCE_INVALID(0xFF);

    private final byte code;

    DisplayDataSource(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}

package com.ralrevio.common.display;

/**
 * Type code written as the first byte of an element's binary form. The tree gives no numbers for
 * these; they are numbered in order from 1, with INVALID at 0xFF as in the other display enums.
 */
public enum DisplayElementType {

    WF_DISPLAY_ELEMENT_PAGE(0x01),
    WF_DISPLAY_ELEMENT_STRING(0x02),
    WF_DISPLAY_ELEMENT_RECT(0x03),
    WF_DISPLAY_ELEMENT_BITMAP(0x04),
    WF_DISPLAY_ELEMENT_GLOBAL_STRING(0x05),
    WF_DISPLAY_ELEMENT_GLOBAL_SOUND(0x06),
    WF_DISPLAY_ELEMENT_INVALID(0xFF);

    private final byte code;

    DisplayElementType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}

package com.ralrevio.common.display;

/**
 * Type code written as the first byte of an element's binary form. Page, rect, string and bitmap
 * take the codes of DisplayElement.Type; the global string and sound, which it lacks, take the
 * next free ones.
 */
public enum DisplayElementType {

    WF_DISPLAY_ELEMENT_PAGE(0x01),
    WF_DISPLAY_ELEMENT_STRING(0x04),
    WF_DISPLAY_ELEMENT_RECT(0x03),
    WF_DISPLAY_ELEMENT_BITMAP(0x06),
    WF_DISPLAY_ELEMENT_GLOBAL_STRING(0x07),
    WF_DISPLAY_ELEMENT_GLOBAL_SOUND(0x08),
    WF_DISPLAY_ELEMENT_INVALID(0xFF);

    private final byte code;

    DisplayElementType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}

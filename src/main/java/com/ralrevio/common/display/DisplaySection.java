package com.ralrevio.common.display;

/**
 * Table sections of a version 3 configuration, each opened by this code byte. The numbers run
 * from 1 in the order the sections are written: strings, sounds, bitmaps.
 */
public enum DisplaySection {

    WF_DISPLAY_SECTION_STRINGS(0x01),
    WF_DISPLAY_SECTION_SOUNDS(0x02),
    WF_DISPLAY_SECTION_BITMAPS(0x03);

    private final byte code;

    DisplaySection(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}

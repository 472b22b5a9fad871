package com.ralrevio.common.display;

/**
 * Table sections of a version 3 configuration, each opened by this code byte. The numbers are
 * chosen here in the order the sections are written; the tree gives none.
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

/*
 * Lists the device fonts, each with a one-byte protocol code and a name such as "System24". Two
 * lookup tables are built once in static initialisers: one maps codes to fonts, and one maps
 * upper-cased names to fonts. fromString accepts either a name in any case or a decimal code, and
 * falls back to INVALID, which has code 0xFF and an empty name.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayFont {
    /**
     * Codes are not in size order and skip 0x08 to 0x12, so look fonts up with fromCode rather
     * than by arithmetic on their codes.
     */
    SYSTEM10(0x00, "System10"),
    SYSTEM19(0x01, "System19"),
    SYSTEM26(0x02, "System26"),
    SYSTEM33(0x03, "System33"),
    SYSTEM48(0x04, "System48"),
    SYSTEM12(0x05, "System12"),
    SYSTEM14(0x06, "System14"),
    SYSTEM16(0x07, "System16"),
    SYSTEM18(0x13, "System18"),
    SYSTEM24(0x14, "System24"),
    SYSTEM30(0x15, "System30"),
    SYSTEM36(0x16, "System36"),
    SYSTEM42(0x17, "System42"),
    SYSTEM52(0x18, "System52"),
    SYSTEM62(0x19, "System62"),
    SYSTEM76(0x1A, "System76"),
    SYSTEM94(0x1B, "System94"),
    INVALID(0xFF, "");

    private final int code;

    private final String string;

    DisplayFont(int code, String string) {
        this.code = code;
        this.string = string;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }

    /*
     * Code <> DisplayFont
     */

    private static final SparseArray<DisplayFont> codeMap = new SparseArray<>();

    static {
        for (DisplayFont displayFont : values()) {
            codeMap.put(displayFont.getCode(), displayFont);
        }
    }

    public static DisplayFont fromCode(int code) {
        // Unknown codes, such as 0x08, give INVALID.
        DisplayFont displayFont = codeMap.get(code);
        if (displayFont != null) {
            return displayFont;
        }
        return DisplayFont.INVALID;
    }

    /*
     * String <> DisplayFont
     */

    private static final Map<String, DisplayFont> stringMap = new HashMap<>();

    static {
        for (DisplayFont displayFont : values()) {
            // Names are upper-cased with Locale.US, so the lookup ignores case whatever the device
            // locale; INVALID is registered under "".
            stringMap.put(displayFont.getString().toUpperCase(Locale.US), displayFont);
        }
    }

    public static DisplayFont fromString(String string) {
        // The argument must be non-null. Names are tried first and then a decimal code: "system24"
        // gives SYSTEM24, "20" gives fromCode(0x14), which is SYSTEM24, and "abc" gives INVALID.
        DisplayFont displayFont = stringMap.get(string.toUpperCase(Locale.US));

        if (displayFont == null) {
            try {
                displayFont = DisplayFont.fromCode(Integer.parseInt(string));
            } catch (Exception e) {
                displayFont = DisplayFont.INVALID;
            }
        }

        return displayFont;
    }

    /*
     * Extra
     */

    public int getHeight() {
        // The height comes from the digits after "SYSTEM", so SYSTEM24 gives 24; INVALID's empty
        // name makes parseInt throw a NumberFormatException.
        String h = string.toUpperCase(Locale.US).replace("SYSTEM", "");
        return Integer.parseInt(h);
    }

}

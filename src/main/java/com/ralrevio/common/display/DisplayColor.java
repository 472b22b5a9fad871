/*
 * Maps display colors to a numeric code, a name and an ARGB value for Android drawing. The static
 * block fills lookups in both directions, and the two lookups treat unknown input differently.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayColor {
    
    BLACK(0x00, "Black", 0xFF000000),
    DARK_GREY(0x01, "DarkGray", 0xFF444444),
    LIGHT_GREY(0x02, "LightGray", 0xFFCCCCCC),
    WHITE(0x03, "White", 0xFFFFFFFF),
    /**
     * NONE and INVALID share a fully transparent ARGB value of 0.
     */
    NONE(0x04, "None", 0x00000000),
    INVALID(0xFF, "Invalid", 0x00000000);
    
    private static SparseArray<DisplayColor> codeMap = new SparseArray<DisplayColor>();
    private static Map<String, DisplayColor> stringMap = new HashMap<String, DisplayColor>();
    
    private final int code;
    private final String string;
    private final int androidColor;
    
    private DisplayColor(int code, String string, int androidColor) {
        this.code = code;
        this.string = string;
        this.androidColor = androidColor;
    }
    
    public int getCode() {
        return code;
    }

    public int getAndroidColorCode() {
        return androidColor;
    }
    
    public String getString() {
        return string;
    }
    
    /**
     * Unlike fromString, an unknown code returns null rather than a fallback; for example
     * fromCode(9) gives null.
     */
    public static DisplayColor fromCode(int code) {
        return codeMap.get(code);
    }
    
    /**
     * Matching ignores case, so "darkgray" gives DARK_GREY; a null or unknown name gives NONE
     * rather than INVALID, though "Invalid" itself still maps to INVALID.
     */
    public static DisplayColor fromString(String str) {
        DisplayColor c = null;
        if (str != null) {
            c = stringMap.get(str.toUpperCase(Locale.US));
        }
        if (c == null) {
            c = DisplayColor.NONE;   
        }
        return c;
    }
    
    static {
        // The block runs after the map fields are initialised because enum static initialisers run
        // in textual order.
        for (DisplayColor displayColor : DisplayColor.values()) {
            codeMap.put(displayColor.getCode(), displayColor);
            stringMap.put(displayColor.getString().toUpperCase(Locale.US), displayColor);
        }
    }
    
}

/*
 * Maps display alignments to a numeric code and a lowercase name, with lookups in both directions
 * that the static block fills once. Any code or name that matches nothing yields INVALID instead
 * of null.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayAlignment {
    
    LEFT(0x00, "left"),
    CENTER(0x01, "center"),
    RIGHT(0x02, "right"),
    /**
     * INVALID is also stored in both maps, so fromString("") and fromCode(0xFF) find it directly.
     */
    INVALID(0xFF, "");
    
    private final static SparseArray<DisplayAlignment> codeMap = new SparseArray<DisplayAlignment>();
    private final static Map<String, DisplayAlignment> stringMap = new HashMap<String, DisplayAlignment>();
    
    private final int code;
    private final String string;
    
    private DisplayAlignment(int code, String string) {
        this.code = code;
        this.string = string;
    }
    
    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }

    /**
     * For example fromCode(1) gives CENTER and fromCode(7) gives INVALID.
     */
    public static DisplayAlignment fromCode(int code) {
        final DisplayAlignment displayAlignment = codeMap.get(code);
        return displayAlignment != null ? displayAlignment : INVALID;
    }
    
    public static DisplayAlignment fromString(String string) {
        // Keys are stored upper-cased with Locale.US, so "Center" and "CENTER" both match; a null
        // argument throws NullPointerException.
        final DisplayAlignment displayAlignment = stringMap.get(string.toUpperCase(Locale.US));
        return displayAlignment != null ? displayAlignment : INVALID;
    }
    
    static {
        // This block must stay below the map declarations, because enum static initialisers run in
        // textual order and the maps would still be null above them.
        for (DisplayAlignment displayAlignment : DisplayAlignment.values()) {
            codeMap.put(displayAlignment.getCode(), displayAlignment);
            stringMap.put(displayAlignment.getString().toUpperCase(Locale.US), displayAlignment);
        }
    }
}

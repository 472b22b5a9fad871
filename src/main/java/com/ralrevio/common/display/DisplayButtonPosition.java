/*
 * Names six display buttons, each with a bit mask. FRONT's mask is 0, so OR-ing it into a
 * combination of masks changes nothing.
 */
package com.ralrevio.common.display;

public enum DisplayButtonPosition {
    
    NORTH_WEST(0x02),
    NORTH_EAST(0x01),
    SOUTH_WEST(0x08),
    SOUTH_EAST(0x04),
    SCREEN(0x10),
    FRONT(0x00);
    
    /**
     * Caches values() once, so callers avoid a fresh array copy on each call.
     */
    public static final DisplayButtonPosition[] VALUES = values();
    
    private final int mask;
    
    private DisplayButtonPosition(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

}

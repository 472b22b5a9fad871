package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Each code must be unique, because the lookup table keeps only the last constant put under a key.
 */
public enum ActivityType {

    NONE(0x00),

    RUNNING(0x01),

    INDOOR_CYCLING(0x02),

    CYCLING(0x03),

    SWIMMING(0x04),

    INVALID(0xFF),

    ;

    private final byte code;

    ActivityType(int code) {
        // The cast keeps the low 8 bits, so 0xFF is held as -1.
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    private static final SparseArray<ActivityType> typesByCode;

    static {
        typesByCode = new SparseArray<>();

        for (ActivityType type : values())
            typesByCode.put(type.getCode(), type);
    }

    /**
     * Returns null for any code that no constant carries. The code is read as a byte, so 255 and
     * -1 both give INVALID.
     */
    public static ActivityType fromCode(int code) {
        return typesByCode.get((byte) code);
    }

    /**
     * Use this where an unknown code means a broken caller; the AssertionError names the code.
     */
    public static ActivityType fromCodeOrThrow(int code) {
        ActivityType rider = fromCode(code);
        if (rider == null)
            throw new AssertionError("Invalid ActivityType code " + code);
        return rider;
    }
}

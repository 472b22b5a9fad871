/*
 * Declares cycling motion types: an indoor/outdoor kind and a rider position decoded from a
 * one-byte code. RiderPosition builds its lookup table once, at class load, and fromCode reads
 * that table, returning null for any code that no constant carries.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {

    /**
     * Cycle Motion activity type.
     */
    public enum CycleMotionType {

        INDOOR,

        OUTDOOR,

    }

    /**
     * Describes the riders position over the bike.
     */
    public enum RiderPosition {

        NOT_AVAILABLE(0x00),

        UNKNOWN(0x01),

        SITTING(0x02),

        STANDING(0x03),

        INVALID(0xFF),

        ;

        private final byte code;

        RiderPosition(int code) {
            this.code = (byte) code;
        }

        private int getCode() {
            return code;
        }

        private static final SparseArray<RiderPosition> positionsByCode;

        static {
            positionsByCode = new SparseArray<RiderPosition>();

            for (RiderPosition position : values())
                positionsByCode.put(position.getCode(), position);
        }

        public static RiderPosition fromCode(int code) {
            // The code is narrowed to a byte before the lookup, just as the keys were when stored.
            // So 255 and -1 both give INVALID, while 4 gives null.
            RiderPosition rider = positionsByCode.get((byte) code);
            if (rider != null)
                return rider;
            return null;
        }
    }

}

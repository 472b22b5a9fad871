/*
 * Splits one packed battery power-state byte into four two-bit fields, turns each into its own
 * enum, and exposes them through getters. An instance never changes after construction: the byte
 * constructor decodes once, and the no-argument constructor sets all four fields to UNKNOWN when
 * no byte is available. Each enum's fromCode searches its four constants in order, and together
 * they cover codes 0 through 3.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {

    private final Present present;

    private final Discharging discharging;

    private final Charging charging;

    private final Critical critical;

    /**
     * Bits 0-1 give presence, 2-3 discharging, 4-5 charging and 6-7 critical level. For 0x6B
     * (binary 01101011) that is PRESENT, NOT_DISCHARGING, NOT_CHARGING and NOT_SUPPORTED.
     */
    public BTLEBatteryPowerState(byte value) {
        present = Present.fromCode(value & 0x03);
        discharging = Discharging.fromCode((value >> 2) & 0x03);
        charging = Charging.fromCode((value >> 4) & 0x03);
        // Shifting a negative byte sign-extends it, but the 0x03 mask drops the extra bits:
        // (byte)0xC0 becomes -64, -64 >> 6 is -1, and -1 & 0x03 is 3, so the result is
        // CRITICALLY_LOW_LEVEL.
        critical = Critical.fromCode((value >> 6) & 0x03);
    }

    /**
     * Every field here is UNKNOWN, the same result as decoding a zero byte.
     */
    public BTLEBatteryPowerState() {
        present = Present.UNKNOWN;
        discharging = Discharging.UNKNOWN;
        charging = Charging.UNKNOWN;
        critical = Critical.UNKNOWN;
    }

    public Present getPresent() {
        return present;
    }

    public Charging getCharging() {
        return charging;
    }

    public Discharging getDischarging() {
        return discharging;
    }

    public Critical getCritical() {
        return critical;
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState [present=" + present + ", charging=" + charging +
                ", discharging=" + discharging +
                ", critical=" + critical +
                "]";
    }

    public enum Present {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        NOT_PRESENT(0x02),
        PRESENT(0x03)
        ;

        private final int code;

        Present(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Every masked field is 0 to 3, and each of those codes matches one constant, so the
         * UNKNOWN fallback is reached only when some other integer is passed in directly.
         */
        public static Present fromCode(int code) {
            for (Present p : values()) {
                if (p.getCode() == code) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Charging {
        UNKNOWN(0x00),
        NOT_CHARGEABLE(0x01),
        NOT_CHARGING(0x02),
        CHARGING(0x03)
        ;

        private final int code;

        Charging(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Charging fromCode(int code) {
            for (Charging c : values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Discharging {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        NOT_DISCHARGING(0x02),
        DISCHARGING(0x03)
        ;

        private final int code;

        Discharging(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Discharging fromCode(int code) {
            for (Discharging c : values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Critical {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        GOOD_LEVEL(0x02),
        CRITICALLY_LOW_LEVEL(0x03)
        ;

        private final int code;

        Critical(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Critical fromCode(int code) {
            for (Critical c : values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }

}

/*
 * Decodes the display's date and time options reply into four enums and builds the matching get
 * and set requests. Each option is one code byte, and each enum's fromCode turns a number back
 * into a constant, falling back to INVALID when nothing matches. The set request writes the codes
 * in the same order the reply is read from RESPONSE_PARAMS_OFFSET, so one layout serves both
 * directions.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

/**
 * Answer to SET_DATE_DISPLAY_OPTIONS and GET_DATE_DISPLAY_OPTIONS. From offset 2: date format,
 * time format, first day of the week and watch face style, one code byte each, in the same order
 * the set request sends them.
 */
public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    /*
     * Each of the four enums below maps one code byte; a code not listed gives INVALID (0xFF).
     */

    public static enum DisplayDateFormat {
        /**
         * Code 0 gives MONTH_DAY and 1 gives DAY_MONTH.
         */
        MONTH_DAY(0x00),
        DAY_MONTH(0x01),
        INVALID(0xFF);

        /**
         * Stored as a byte, so INVALID's 0xFF is kept as the signed byte -1, and fromCode compares
         * it through Convert.decode1Byte.
         */
        private final byte code;

        private DisplayDateFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Scans the constants in order and compares Convert.decode1Byte of each stored code with
         * the argument, which the constructor also passes through Convert.decode1Byte; for example
         * 1 gives DAY_MONTH, while 7 matches nothing and gives INVALID.
         */
        public static DisplayDateFormat fromCode(int code) {
            for (DisplayDateFormat value : values()) {
                if (Convert.decode1Byte(value.code) == code) return value;
            }
            return INVALID;
        }
    }

    public static enum DisplayTimeFormat {
        /**
         * Code 0 is the 12-hour clock and 1 the 24-hour clock; any other code gives INVALID.
         */
        HOURS_12(0x00),
        HOURS_24(0x01),
        INVALID(0xFF);

        private final byte code;

        private DisplayTimeFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayTimeFormat fromCode(int code) {
            for (DisplayTimeFormat value : values()) {
                if (Convert.decode1Byte(value.code) == code) return value;
            }
            return INVALID;
        }
    }

    /**
     * Days run from 0 for SUNDAY to 6 for SATURDAY, so a week starting on Monday arrives as 1 and
     * a code of 7 gives INVALID.
     */
    public static enum DisplayDayOfWeek {
        SUNDAY(0x00),
        MONDAY(0x01),
        TUESDAY(0x02),
        WEDNESDAY(0x03),
        THURSDAY(0x04),
        FRIDAY(0x05),
        SATURDAY(0x06),
        INVALID(0xFF);

        private final byte code;

        private DisplayDayOfWeek(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayDayOfWeek fromCode(int code) {
            for (DisplayDayOfWeek value : values()) {
                if (Convert.decode1Byte(value.code) == code) return value;
            }
            return INVALID;
        }
    }

    public static enum DisplayWatchFaceStyle {
        /**
         * Code 0 is the digital face and 1 the analog face.
         */
        DIGITAL(0x00),
        ANALOG(0x01),
        INVALID(0xFF);

        private final byte code;

        private DisplayWatchFaceStyle(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayWatchFaceStyle fromCode(int code) {
            for (DisplayWatchFaceStyle value : values()) {
                if (Convert.decode1Byte(value.code) == code) return value;
            }
            return INVALID;
        }
    }

    private final DisplayDateFormat dateFormat;
    private final DisplayTimeFormat timeFormat;
    private final DisplayDayOfWeek startDayOfWeek;
    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] payload, DCPR_RspCode rspCode) {
        super(Type.DCPR_DateDisplayOptionsPacket, rspCode);

        // On failure the options are null, and the payload needs only its first two bytes.
        if (successfull()) {
            // A successful reply must hold four bytes from RESPONSE_PARAMS_OFFSET; a shorter one
            // throws ArrayIndexOutOfBoundsException here, before the rest is read.
            this.dateFormat = DisplayDateFormat.fromCode(Convert.decode1Byte(payload[RESPONSE_PARAMS_OFFSET]));
            this.timeFormat = DisplayTimeFormat.fromCode(Convert.decode1Byte(payload[RESPONSE_PARAMS_OFFSET + 1]));
            this.startDayOfWeek = DisplayDayOfWeek.fromCode(Convert.decode1Byte(payload[RESPONSE_PARAMS_OFFSET + 2]));
            this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(Convert.decode1Byte(payload[RESPONSE_PARAMS_OFFSET + 3]));
        } else {
            this.dateFormat = null;
            this.timeFormat = null;
            this.startDayOfWeek = null;
            this.watchfaceStyle = null;
        }
    }

    /**
     * Null after a failed reply, whereas an unknown code in a successful reply gives INVALID, so
     * the two cases can be told apart.
     */
    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public DisplayDayOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayWatchFaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", timeFormat=" + timeFormat + ", startDayOfWeek="
                + startDayOfWeek + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The get request is the op code alone.
     */
    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
    }

    /**
     * Every argument must be non-null because getCode is called on each; passing an INVALID
     * constant sends 0xFF in that option's place.
     */
    public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
            DisplayWatchFaceStyle watchfaceStyle) {
        return new byte[] { DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(), dateFormat.getCode(), timeFormat.getCode(),
                startDayOfWeek.getCode(), watchfaceStyle.getCode() };
    }
}

/*
 * A text element whose value, alignment, font, bold flag, colour and maximum length are read from
 * JSON or set through chained setters, and then encoded for the device.
 * binaryRepresentationForVersion chooses the byte layout by protocol version: versions 1 and 2
 * share one layout, while 3 and any unknown version use a newer layout that carries maxLength and
 * the data source. updateDataForProperty and the static updateDataForString build the shorter
 * payload sent when only the value changes. That payload is the most compact of three forms: a
 * one-byte integer, a two-byte decimal or a length-prefixed string.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementString extends DisplayElement {

    private static final Logger logger4 = new Logger("DisplayElementString");

    /**
     * Defaults to 18 until JSON supplies "maxLength". It is stored as a byte, so 200 becomes -56
     * in getMaxLength and toJson, but write keeps the low eight bits and still sends 200.
     */
    private byte maxLength = 18;

    private DisplayAlignment align;

    private boolean bold;

    private DisplayColor color;

    private boolean constant;

    private DisplayFont font;

    private String value;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        switch (version) {
            case 1:
            case 2:
                return binaryRepresentationV1V2(version);
            case 3:
                return binaryRepresentationV3(version);
            default:
                // Unknown versions are logged and then encoded with the v3 layout.
                logger4.e("binaryRepresentationForVersion unexpected version", version, "using v3");
                return binaryRepresentationV3(version);
        }
    }

    public DisplayAlignment getAlignment() {
        return align;
    }

    public DisplayColor getColor() {
        return color;
    }

    public DisplayFont getFont() {
        return font;
    }

    public String getValue() {
        return value;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isConstant() {
        return constant;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        try {
            // Absent keys give "", which each fromString maps to its own fallback; for the font,
            // "" maps to DisplayFont.INVALID.
            align = DisplayAlignment.fromString(DisplayJsonUtils.getStringOrDefault(json, "align", ""));

            bold = DisplayJsonUtils.getBooleanOrDefault(json, "bold", false);

            color = DisplayColor.fromString(DisplayJsonUtils.getStringOrDefault(json, "color", ""));

            constant = DisplayJsonUtils.getBooleanOrDefault(json, "constant", false);

            font = DisplayFont.fromString(DisplayJsonUtils.getStringOrDefault(json, "font", ""));

            value = DisplayJsonUtils.getStringOrDefault(json, "value", "");

            // The narrowing cast keeps the low eight bits, so 300 in JSON becomes 44.
            maxLength = (byte) DisplayJsonUtils.getIntOrDefault(json, "maxLength", 18);
        } catch (JSONException e) {
            logger4.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public DisplayElementString setAlign(DisplayAlignment align) {
        this.align = align;
        return this;
    }

    public DisplayElementString setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public DisplayElementString setColor(DisplayColor color) {
        this.color = color;
        return this;
    }

    public DisplayElementString setConstant(boolean constant) {
        this.constant = constant;
        return this;
    }

    public DisplayElementString setFont(DisplayFont font) {
        this.font = font;
        return this;
    }

    public DisplayElementString setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            // getString is called on align, color and font, so each must be set; a
            // NullPointerException here is not caught by the JSONException handler.
            json.put("align", align.getString());

            json.put("bold", bold);

            json.put("color", color.getString());

            json.put("constant", constant);

            json.put("font", font.getString());

            json.put("value", value);

            json.put("maxLength", maxLength);

            return json;
        } catch (JSONException e) {
            logger4.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementString [type=string" + ", key=" + getKey() + ", bold=" + bold + ", constant=" + constant + ", align=" + align + ", font=" + font + ", color=" + color + ", value=" + value + "]";
    }

    /*
     * DisplayElement
     */

    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType property) throws Exception {
        // The base class supplies the leading bytes. Only VALUE is handled, and any other property
        // reaches the AssertionError below.
        ByteArrayOutputStream baos = super.updateDataForProperty(property);

        switch (property) {
            case VALUE:
                baos.write(updateDataForString(value, maxLength));
                logger4.v("updateDataForProperty data=", Arrays.toString(baos.toByteArray()));
                return baos;
        }

        throw new AssertionError("Unexpected enum constant " + property);
    }

    /*
     * MODEL
     */

    private byte[] binaryRepresentationV1V2(int version) throws Exception {
        final String key = getKey();

        // A string with no key, or marked constant, gets binary key -1. This changes the element
        // itself and happens before the super call produces the base bytes.
        if ((key == null) || key.isEmpty() || constant) {
            setBinaryKey(-1);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(super.binaryRepresentationForVersion(version));

        // getBytes uses the platform default charset, so the length byte counts encoded bytes
        // rather than characters, and lengths over 255 keep only their low eight bits.
        byte[] valueData = getValue().getBytes();

        baos.write(getAlignment().getCode());

        int fontAndBoldByte = getFont().getCode();
        // Bold sets the top bit of the font byte; for example, bold SYSTEM24 (code 0x14) gives
        // 0x94.
        fontAndBoldByte |= (isBold() ? 0x80 : 0x00);
        baos.write(fontAndBoldByte);

        baos.write(getColor().getCode());

        // Versions 1 and 2 write a fixed source byte instead of getSource(), followed by a zero
        // byte.
        int source = 0x69;
        baos.write(source);

        baos.write(0x00);

        baos.write(valueData.length);
        baos.write(valueData);

        return baos.toByteArray();
    }

    private byte[] binaryRepresentationV3(int version) throws Exception {
        final String key = getKey();

        // In v3 a string with no key, or marked constant, is made constant and given binary key
        // 255; the change persists, so a later toJson reports constant=true.
        if ((key == null) || key.isEmpty() || constant) {
            setConstant(true);
            setBinaryKey(255);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(super.binaryRepresentationForVersion(version));

        byte[] valueData = getValue().getBytes();

        baos.write(getAlignment().getCode());

        int fontAndBoldByte = getFont().getCode();
        fontAndBoldByte |= (isBold() ? 0x80 : 0x00);
        baos.write(fontAndBoldByte);

        baos.write(getColor().getCode());

        // Constant strings send 0 in the max-length slot, and others send maxLength.
        if (isConstant()) {
            baos.write(0x00);
        } else {
            baos.write(maxLength);
        }

        // The v3 layout is: base bytes, alignment, font plus bold, colour, max length, source
        // code, value length, value bytes.
        baos.write(getSource().getCode());

        baos.write(valueData.length);
        baos.write(valueData);

        return baos.toByteArray();
    }

    /*
     * DisplayElement
     */

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
    }

    /*
     * UTILS
     */

    public static byte[] updateDataForString(String what, byte maxLength) throws Exception {
        // -99999 marks "not parsed" for both numbers.
        int whole = -99999;
        float frac = -99999;

        try {
            // Integer text is normalised, so "007" is parsed as 7 and sent as "7".
            whole = Integer.parseInt(what);
            what = "" + whole;
        } catch (NumberFormatException e) {
            try {
                frac = Float.parseFloat(what);
                // The same applies to floats whose float form keeps the exact value: "1.050" is
                // refused by toDecimalBytes and sent as the string "1.05".
                if (sameDecimal(what, frac)) {
                    what = "" + frac;
                }
            } catch (NumberFormatException e2) {
                // Text that is neither an int nor a float goes to the string form below.
                whole = -99999;
                frac = -99999;
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Only ints from 0 to 255 use the one-byte form: "42" becomes [VALUE_UINT8 code, 42].
        // "300" and "-1" leave frac unset and fall through to the string form.
        if ((whole >= 0) && (whole <= 255)) {
            // optimize integers between 0 & 255
            baos.write(DisplayUpdateType.VALUE_UINT8.getCode());
            baos.write(whole);
            logger4.v("updateDataForString WHOLE", what, whole);
        } else if (frac != -99999) {
            int[] bytes = toDecimalBytes(frac);
            if (bytes != null) {
                baos.write(DisplayUpdateType.VALUE_DECIMAL8.getCode());
                baos.write((byte) bytes[0]);
                baos.write((byte) bytes[1]);
                logger4.v("updateDataForString FRACTIONAL", what, Arrays.toString(bytes));
            }
        }

        // Fallback layout: the VALUE code, a one-byte length, then the (possibly normalised) text
        // bytes; "abc" gives [VALUE code, 3, 'a', 'b', 'c'].
        if (baos.size() == 0) {
            baos.write(DisplayUpdateType.VALUE.getCode());
            byte[] valueData = what.getBytes();
            baos.write(valueData.length);
            baos.write(valueData);
            logger4.v("updateDataForString STRING", what, Arrays.toString(valueData));
        }

        return baos.toByteArray();
    }

    /**
     * Compares the values numerically with BigDecimal, so scale is ignored. "1.050" equals "1.05",
     * while "0.123456789" differs from its float text "0.12345679" and keeps its original text.
     * "NaN" cannot be parsed by BigDecimal and returns false.
     */
    private static boolean sameDecimal(String text, float value) {
        try {
            return new BigDecimal(text.trim()).compareTo(new BigDecimal(Float.toString(value))) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @param value float to convert
     * @return int[] byte1 = whole part, byte2 = fractional part; values less than 10 will not have leading 0 e.g. 1.4 -> [1,4], 1.45 -> [1,45]
     */
    private static int[] toDecimalBytes(float value) {
        String string = value + "";

        String[] parts = string.split("\\.");

        if (parts.length == 2) {
            // A fraction with more than one digit that starts with 0 is refused, because 1.05
            // would give [1, 5], the same as 1.5; a single "0", as in 2.0 giving [2, 0], is
            // allowed.
            if ((1 < parts[1].length()) && parts[1].startsWith("0")) {
                return null;
            }

            try {
                int[] bytes = new int[2];

                bytes[0] = Integer.parseInt(parts[0]);
                // The whole part must fit one unsigned byte, so -1.5 and 300.5 are refused.
                if ((bytes[0] < 0) || (bytes[0] > 255)) {
                    return null;
                }

                // The fraction digits, read as an int, must also fit one byte: 1.256 gives 256 and
                // is refused.
                bytes[1] = Integer.parseInt(parts[1]);
                if ((bytes[1] < 0) || (bytes[1] > 255)) {
                    return null;
                }

                return bytes;
            } catch (NumberFormatException e) {
            }
        }

        // Also reached when there is not exactly one dot, or a part fails to parse, such as
        // "1.0E10", the exponent form Float.toString gives for large values.
        return null;
    }

    @Override
    public String getType() {
        return "string";
    }

}

/*
 * A rectangle element with an outline colour and a fill colour, both stored as raw strings. The
 * strings come from JSON and go back to JSON unchanged. They become one-byte DisplayColor codes
 * only when the binary form is built, where they follow the base element's bytes.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {

    private static final Logger logger3 = new Logger("DisplayElementRect");

    private String color;

    private String fillColor;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // Layout: the base element bytes, then the outline colour code, then the fill colour code,
        // each written as a single byte.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(super.binaryRepresentationForVersion(version));
        DisplayColor displayColor = DisplayColor.fromString(getColor());
        baos.write(displayColor.getCode());
        DisplayColor displayFillColor = DisplayColor.fromString(getFillColor());
        baos.write(displayFillColor.getCode());
        return baos.toByteArray();
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
    }

    public String getColor() {
        // The field is null only before populateFromJson runs; afterwards a missing "color" key
        // gives "" rather than null, so "black" applies only to a rect that was never populated.
        return color != null ? color : "black";
    }

    public DisplayColor getDisplayColor() {
        // Reads the raw field, so unlike getColor no "black" default is applied before the lookup.
        return DisplayColor.fromString(color);
    }

    @Override
    public DisplayFrame getDisplayFrame() {
        // Builds a new frame from the base class's frame array on each call.
        return new DisplayFrame(getFrame());
    }

    public String getFillColor() {
        // Same rule as getColor: "none" is returned only while the field is still null.
        return fillColor != null ? fillColor : "none";
    }

    public DisplayColor getFillDisplayColor() {
        return DisplayColor.fromString(fillColor);
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        try {
            // Absent keys give "" rather than null.
            color = DisplayJsonUtils.getStringOrDefault(json, "color", "");
            fillColor = DisplayJsonUtils.getStringOrDefault(json, "fillColor", "");
        } catch (JSONException e) {
            logger3.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            // The raw fields are written as stored; org.json's put with a null value removes the
            // key, so an unpopulated rect omits both colours.
            json.put("color", color);
            json.put("fillColor", fillColor);

            return json;
        } catch (JSONException e) {
            logger3.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementRect [type=rect, key=" + getKey() + ", color=" + color + ", fillColor=" + fillColor + "]";
    }

    /*
     * DisplayElement
     */

    @Override
    public String getType() {
        return "rect";
    }

}

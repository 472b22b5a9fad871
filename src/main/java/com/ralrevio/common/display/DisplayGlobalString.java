/*
 * A keyed string value with its own binary record and update payload; it extends DisplayObject
 * rather than DisplayElement. The record is a type byte and the content size encoded by
 * Encode.uint16_LE, followed by the source, binary key, max length (0 when constant) and
 * length-prefixed value bytes. The update payload is the source and binary key followed by
 * DisplayElementString.updateDataForString's encoding of the value. fromJson reads only key,
 * constant and value, so maxLength stays at 18.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {

    private static final Logger logger5 = new Logger("DisplayGlobalString");

    private boolean constant;

    private byte maxLength = 18;

    private String value;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ByteArrayOutputStream baosContent = new ByteArrayOutputStream();
        baosContent.write(getSource().getCode());
        // write keeps the low eight bits, so binary keys 255 and -1 both go out as 0xFF.
        baosContent.write(getBinaryKey());
        baosContent.write(constant ? 0 : maxLength);
        // value is null unless it was set through fromJson, which defaults it to "".
        byte[] valueData = value.getBytes();
        baosContent.write(valueData.length);
        baosContent.write(valueData);

        baos.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
        // The size covers only the content, not the type byte or the size itself; value "abc"
        // gives 4 + 3 = 7.
        baos.write(Encode.uint16_LE(baosContent.size()));
        baos.write(baosContent.toByteArray());

        return baos.toByteArray();
    }

    @Override
    public JSONObject toJson() {
        try {
            // maxLength is not written, matching populateFields, which does not read it.
            JSONObject json = super.toJson();
            json.put("constant", constant);
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            logger5.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public ByteArrayOutputStream updateData() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(getSource().getCode());
        // The value is encoded with the same integer, decimal or string choice used for element
        // strings.
        baos.write(getBinaryKey());
        baos.write(DisplayElementString.updateDataForString(value, maxLength));

        return baos;
    }

    private void populateFields(JSONObject json) {
        // The key is read by DisplayObject before the subclass fields.
        super.populateFromJson(json);

        try {
            constant = DisplayJsonUtils.getBooleanOrDefault(json, "constant", false);
            value = DisplayJsonUtils.getStringOrDefault(json, "value", "");
        } catch (JSONException e) {
            logger5.e("populateWithJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static DisplayGlobalString fromJson(JSONObject json) {
        DisplayGlobalString globalString = new DisplayGlobalString();
        globalString.populateFields(json);
        return globalString;
    }
}

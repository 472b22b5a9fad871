/*
 * The base of display objects. It holds a string key read from JSON, an integer binary key used in
 * device encodings, and a data source that starts as WF_DISPLAY_DATA_SOURCE_DEFAULT. Subclasses
 * supply binaryRepresentationForVersion and extend populateFromJson and toJson, calling the base
 * version first and then adding their own fields.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayObject {

    private static final Logger logger = new Logger("DisplayObject");

    /**
     * Not read from JSON; it stays 0 until setBinaryKey is called.
     */
    private int binaryKey;

    private String key;

    private DisplayDataSource source = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;

    public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;

    public final int getBinaryKey() {
        return binaryKey;
    }

    public String getKey() {
        return key;
    }

    public final DisplayDataSource getSource() {
        return source;
    }

    public final byte getSourceCode() {
        return source.getCode();
    }

    public void populateFromJson(JSONObject json) {
        try {
            // A missing "key" gives "" rather than null.
            key = DisplayJsonUtils.getStringOrDefault(json, "key", "");
        } catch (JSONException e) {
            logger.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final void setBinaryKey(int binaryKey) {
        this.binaryKey = binaryKey;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setSource(DisplayDataSource source) {
        this.source = source;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so an unset key is left out of the
            // JSON.
            json.put("key", key);
            return json;
        } catch (JSONException e) {
            // The name is a non-null literal, so a JSONException is treated as impossible and
            // raised as an error rather than returned as null.
            throw new AssertionError("fromJson " + e.getMessage());
        }
    }

}

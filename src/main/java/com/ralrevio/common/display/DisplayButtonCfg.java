/*
 * Holds the function string assigned to each of six display buttons, addressed by
 * DisplayButtonPosition, and converts these to a small numeric code and to or from JSON. A button
 * stays null until it is set, read from JSON or cleared, and clearButtons turns every one into an
 * empty string. toJson writes one property per button, while fromJson also accepts an array of
 * key/action pairs, so both shapes fill the same fields. JSON errors are logged and become a null
 * result rather than an exception.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {

    private final static Logger logger = new Logger("DisplayButtonCfg");
    
    private String buttonNorthEastFunction;
    private String buttonNorthWestFunction;
    private String buttonSouthEastFunction;
    private String buttonSouthWestFunction;
    private String buttonScreenFunction;
    private String buttonFrontFunction;

    
    /**
     * A null position throws NullPointerException at the switch.
     */
    public String getButtonFunction(DisplayButtonPosition pos) {
        switch (pos) {
            case NORTH_EAST:
                return buttonNorthEastFunction;
            case NORTH_WEST:
                return buttonNorthWestFunction;
            case SOUTH_EAST:
                return buttonSouthEastFunction;
            case SOUTH_WEST:
                return buttonSouthWestFunction;
            case SCREEN:
                return buttonScreenFunction;
            case FRONT:
                return buttonFrontFunction;
        }
        // Each constant returns above; the throw also gives the compiler a result on the path
        // after the switch, and is reached only if a new constant lacks a case.
        throw new AssertionError("Unexpected enum constant " + pos);
    }
    
    // 0 = not overridden, 1 = hardware page left, 2 = hardware page right
    public byte getCode(DisplayButtonPosition pos) {
        byte code = 0;
        
        // The match ignores case and surrounding spaces, so " HardwarePageLeft " gives 1; null,
        // empty or any other function gives 0.
        String function = getButtonFunction(pos);
        if (function != null) {
            function = function.toLowerCase(Locale.US).trim();
            if (function.equals("hardwarepageleft")) {
                code = 1;
            } else if (function.equals("hardwarepageright")) {
                code = 2;
            }
        }
        return code;
    }
    
    public void setButtonFunction(DisplayButtonPosition pos, String function) {
        switch (pos) {
            case NORTH_EAST:
                buttonNorthEastFunction = function;
                break;
            case NORTH_WEST:
                buttonNorthWestFunction = function;
                break;
            case SOUTH_EAST:
                buttonSouthEastFunction = function;
                break;
            case SOUTH_WEST:
                buttonSouthWestFunction = function;
                break;
            case SCREEN:
                buttonScreenFunction = function;
                break;
            case FRONT:
                buttonFrontFunction = function;
                break;
            default:
                // Unlike getButtonFunction, the guard sits inside the switch as a default branch,
                // so an unhandled constant fails here instead of being silently ignored.
                throw new AssertionError("Unexpected enum constant " + pos);
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            
            // Android's JSONObject.put with a null value removes the key, so buttons never set are
            // left out of the output rather than written as null.
            jsonObject.put("buttonNorthEastTouched", buttonNorthEastFunction);
            jsonObject.put("buttonNorthWestTouched", buttonNorthWestFunction);
            jsonObject.put("buttonSouthEastTouched", buttonSouthEastFunction);
            jsonObject.put("buttonSouthWestTouched", buttonSouthWestFunction);
            jsonObject.put("buttonFrontTouched",     buttonFrontFunction);
            jsonObject.put("buttonScreenTouched",    buttonScreenFunction);
            
            return jsonObject;
        } catch (JSONException e) {
            logger.e("toJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The parameter is Object because two JSON shapes are accepted: a JSONObject keyed by button
     * name, or a JSONArray of {"key", "action"} entries.
     */
    public static DisplayButtonCfg fromJson(Object jsonObject) {
        try {
            DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
            
            if (jsonObject instanceof JSONObject) {
                JSONObject jo = (JSONObject) jsonObject;
                // A key absent from the object leaves that field null.
                if (jo.has("buttonNorthEastTouched")) buttonCfg.buttonNorthEastFunction = jo.getString("buttonNorthEastTouched");
                if (jo.has("buttonNorthWestTouched")) buttonCfg.buttonNorthWestFunction = jo.getString("buttonNorthWestTouched");
                if (jo.has("buttonSouthEastTouched")) buttonCfg.buttonSouthEastFunction = jo.getString("buttonSouthEastTouched");
                if (jo.has("buttonSouthWestTouched")) buttonCfg.buttonSouthWestFunction = jo.getString("buttonSouthWestTouched");
                if (jo.has("buttonFrontTouched")) buttonCfg.buttonFrontFunction = jo.getString("buttonFrontTouched");
                if (jo.has("buttonScreenTouched")) buttonCfg.buttonScreenFunction = jo.getString("buttonScreenTouched");
            } else if (jsonObject instanceof JSONArray){
                JSONArray ja = (JSONArray) jsonObject;                
                for (int i = 0; i < ja.length(); i++) {
                    // getJSONObject throws JSONException when an element isn't an object, which
                    // aborts the whole parse and returns null.
                    JSONObject jo = ja.getJSONObject(i);
                    // Entries lacking key or action are skipped silently, unknown keys are logged,
                    // and a repeated key overwrites, so the last one wins.
                    if (jo.has("key") && jo.has("action")) {
                        String key = jo.getString("key");
                        String action = jo.getString("action");
                        if (key.equals("buttonNorthEastTouched")) {
                            buttonCfg.buttonNorthEastFunction = action;
                        } else if (key.equals("buttonNorthWestTouched")) {
                            buttonCfg.buttonNorthWestFunction = action;
                        } else if (key.equals("buttonSouthEastTouched")) {
                            buttonCfg.buttonSouthEastFunction = action;
                        } else if (key.equals("buttonSouthWestTouched")) {
                            buttonCfg.buttonSouthWestFunction = action;
                        } else if (key.equals("buttonFrontTouched")) {
                            buttonCfg.buttonFrontFunction = action;
                        } else if (key.equals("buttonScreenTouched")) {
                            buttonCfg.buttonScreenFunction = action;
                        } else {
                            logger.e("fromJson unrecognized button key", key);
                        }
                    }
                    
                }
            } else {
                // Any other type, such as a plain string, ends in the catch below and yields null;
                // a null argument instead throws an uncaught NullPointerException at getClass.
                throw new JSONException("Unexpected DisplayButtonCfg json data " + jsonObject.getClass().getSimpleName());
            }
            
            return buttonCfg;
        } catch (JSONException e) {
            logger.e("fromJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Empty strings rather than null, so toJson afterwards writes every key with an empty value
     * and getCode returns 0 for each button.
     */
    public void clearButtons() {
        logger.i("clearButtons");
        
        buttonNorthEastFunction = "";
        buttonNorthWestFunction = "";
        buttonSouthEastFunction = "";
        buttonSouthWestFunction = "";
        buttonScreenFunction = "";
        buttonFrontFunction = "";
    }
    
}

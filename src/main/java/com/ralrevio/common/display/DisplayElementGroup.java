/*
 * A display element that owns an ordered list of child elements, read from and written to a JSON
 * "elements" array. populateFromJson reads the base fields first and then builds each child
 * through DisplayElement.fromJson. toJson adds each child's own toJson output in list order. The
 * group has no binary encoding or update data of its own, so those methods return null and its
 * element type is the invalid one.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement {

    private static final Logger logger2 = new Logger("DisplayElementGroup");

    private List<DisplayElement> elements = new ArrayList<>();

    /**
     * Linear scan that returns the first child whose key equals the argument, or null if none
     * matches; equals is called on each child's key, so child keys must be non-null.
     */
    public DisplayElement getElement(String key) {
        for (DisplayElement displayElement : elements) {
            if (displayElement.getKey().equals(key)) {
                return displayElement;
            }
        }
        return null;
    }

    /**
     * Returns the backing list itself, so callers that add to it or remove from it change this
     * group.
     */
    public List<DisplayElement> getElements() {
        return elements;
    }

    @Override
    public void populateFromJson(JSONObject json) {
        // Base fields such as the key are read before the children.
        super.populateFromJson(json);

        // A JSONException, for example from an entry that is not an object, ends the loop, and
        // children already added stay in the list.
        try {
            if (json.has("elements")) {
                // Children are appended to the existing list, so populating the same group twice
                // duplicates them.
                JSONArray elementsJsonArray = json.getJSONArray("elements");

                for (int idx = 0; idx < elementsJsonArray.length(); ++idx) {
                    JSONObject elementJson = elementsJsonArray.getJSONObject(idx);
                    DisplayElement element = DisplayElement.fromJson(elementJson);
                    // Entries that fromJson cannot build come back null and are skipped, so the
                    // list can be shorter than the JSON array.
                    if (element != null) {
                        elements.add(element);
                    }
                }
            }
        } catch (JSONException e) {
            logger2.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            JSONArray elementsJsonArray = new JSONArray();

            for (DisplayElement displayElement : elements) {
                elementsJsonArray.put(displayElement.toJson());
            }

            json.put("elements", elementsJsonArray);

            return json;
        } catch (JSONException e) {
            logger2.e("toJson " + e.getMessage());
            e.printStackTrace();
            // A failure returns null rather than a partly built object.
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [type=group, elements=" + elements + ", key=" + getKey() + ", frame=" + getFrame() + "]";
    }

    /*
     * DisplayElement
     */

    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType property) {
        logger2.w("updateDataForProperty nothing to do");
        return null;
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        return null;
    }

    @Override
    public String getType() {
        return "group";
    }

}

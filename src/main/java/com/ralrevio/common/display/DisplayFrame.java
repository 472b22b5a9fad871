/*
 * An immutable rectangle given as x, y, width and height. It converts to and from a four-int
 * array, a list and a JSON array, each in the order [x, y, width, height]. contains is a point hit
 * test with inclusive edges.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DisplayFrame {

    private static final Logger logger = new Logger("DisplayFrame");

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    public DisplayFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Needs at least four entries: extra entries are ignored and fewer throw an index exception.
     */
    public DisplayFrame(int[] frame) {
        this(frame[0], frame[1], frame[2], frame[3]);
    }

    /**
     * The same rule applies, and a null entry fails when it is unboxed.
     */
    public DisplayFrame(List<Integer> frame) {
        this(frame.get(0), frame.get(1), frame.get(2), frame.get(3));
    }

    /**
     * Returns a new list on each call, so changing it does not affect the frame.
     */
    public List<Integer> asList() {
        List<Integer> frame = new ArrayList<>();
        frame.add(x);
        frame.add(y);
        frame.add(width);
        frame.add(height);
        return frame;
    }

    /**
     * Both edges are inclusive: a frame at x=0 with width 10 contains x=10 but not x=11, so it
     * covers width + 1 points on each axis.
     */
    public boolean contains(int x, int y) {
        if (x < this.x) return false;
        if (x > (this.x + width)) return false;
        if (y < this.y) return false;
        if (y > (this.y + height)) return false;
        return true;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        array.put(x);
        array.put(y);
        array.put(width);
        array.put(height);
        return array;
    }

    @Override
    public String toString() {
        return "DisplayFrame [x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + "]";
    }

    /**
     * Reads the first four entries and ignores any more. A missing or non-numeric entry returns
     * null after logging.
     */
    public static DisplayFrame fromJson(JSONArray array) {
        try {
            int x = array.getInt(0);
            int y = array.getInt(1);
            int w = array.getInt(2);
            int h = array.getInt(3);
            return new DisplayFrame(x, y, w, h);
        } catch (JSONException e) {
            logger.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}

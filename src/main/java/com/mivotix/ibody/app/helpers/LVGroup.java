package com.mivotix.ibody.app.helpers;

/**
 * Group holder of the list screens' expandable lists (the element type of their groups fields).
 */
public class LVGroup {
}

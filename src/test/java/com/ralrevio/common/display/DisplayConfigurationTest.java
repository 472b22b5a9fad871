package com.ralrevio.common.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A display configuration read from JSON, written back and read again, and its binary form
 * walked field by field as the encoders lay it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayConfigurationTest {

    // A hidden page listed first, a visible page with a group, a system string element, a global
    // string element and a constant label; global strings (one under a system name) and a sound.
    private static final String JSON = """
            {"id": "run1", "name": "Run",
             "buttons": {"buttonNorthEastTouched": "hardwarePageLeft", "buttonSouthWestTouched": "HardwarePageRight"},
             "custom": {"owner": "test"},
             "pages": [
              {"key": "settings", "hidden": true, "elements": []},
              {"key": "main", "soundKey": "beep", "elements": [
               {"type": "string", "key": "speed", "frame": [0, 10, 128, 20], "align": "center", "font": "System26",
                "color": "White", "bold": true, "value": "12.5", "maxLength": 6},
               {"type": "string", "key": "systemStringApplicationName", "frame": [0, 40, 128, 12], "align": "left",
                "font": "System12", "color": "White", "value": ""},
               {"type": "group", "key": "lap", "frame": [0, 60, 128, 40], "elements": [
                {"type": "rect", "key": "box", "frame": [0, 60, 128, 40], "color": "White", "fillColor": "None"},
                {"type": "string", "key": "note", "frame": [2, 62, 100, 12], "align": "left", "font": "System12",
                 "color": "Black", "value": "Lap"}]},
               {"type": "string", "key": "", "frame": [0, 110, 128, 14], "align": "right", "font": "System10",
                "color": "White", "value": "km/h", "constant": true}]}],
             "strings": [{"key": "note", "value": "Lap 1"}, {"key": "systemStringApplicationName", "value": "Walk"}],
             "sounds": [{"key": "beep", "value": "C4 500, G4 400"}]}
            """;

    @Test
    public void jsonRoundTripKeepsPagesAndElements() throws Exception {
        DisplayConfiguration first = DisplayConfiguration.fromJson(JSON);
        String written = first.toJsonStr();
        DisplayConfiguration again = DisplayConfiguration.fromJson(written);

        assertEquals(written, again.toJsonStr());
        assertEquals("run1", again.getId());
        assertEquals("test", again.getCustom("owner"));
        // hidden pages go last, and indices follow the order
        assertEquals("main", again.getPage(0).getKey());
        assertEquals("settings", again.getPage(1).getKey());
        assertEquals(1, again.getPage(1).getPageIndex());
        assertEquals(1, again.getVisiblePages().size());

        DisplayPage main = again.getPage("main");
        assertEquals(4, main.getElements().size());
        assertEquals(5, main.getAllElements().size());
        DisplayElementString speed = (DisplayElementString) main.getElementsForKey("speed").get(0);
        assertEquals(DisplayFont.SYSTEM26, speed.getFont());
        assertEquals(DisplayAlignment.CENTER, speed.getAlignment());
        assertTrue(speed.isBold());
        assertEquals(6, speed.getMaxLength());
        assertEquals(main, speed.getParentPage());
        List<DisplayElement> note = again.getElementsForKey("lap.note");
        assertEquals("Lap", ((DisplayElementString) note.get(0)).getValue());
        assertEquals(main, note.get(0).getParentPage());
        assertEquals(2, again.getButtonCfg().getCode(DisplayButtonPosition.SOUTH_WEST));

        assertArrayEquals(first.binaryRepresentationForVersion(3), again.binaryRepresentationForVersion(3));
    }

    @Test
    public void version3BinaryLayout() throws Exception {
        ByteBuffer b = ByteBuffer.wrap(DisplayConfiguration.fromJson(JSON).binaryRepresentationForVersion(3)).order(ByteOrder.LITTLE_ENDIAN);
        int system = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM.getCode(), global = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL.getCode();
        int dflt = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT.getCode(), page = DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode();
        int string = DisplayElement.Type.STRING.getCode(), rect = DisplayElement.Type.RECT.getCode();

        assertEquals(3, u8(b));
        assertEquals("run1", text(b));
        // five buttons NE, NW, SE, SW, screen: 1 = page left, 2 = page right
        assertArrayEquals(new int[] { 5, 1, 0, 0, 2, 0 }, u8s(b, 6));
        assertEquals(2, u8(b));

        // page: type, key, hidden, element count (the group's children counted, not the group), sound source, sound key
        assertArrayEquals(new int[] { page, 0, 0, 5, global, 1 }, u8s(b, 6));
        // element: type, key, hidden, x, y, w, h; a string then: align, font | bold, colour, max length, source, text
        assertArrayEquals(new int[] { string, 0, 0, 0, 10, 128, 20 }, u8s(b, 7));
        assertArrayEquals(new int[] { DisplayAlignment.CENTER.getCode(), DisplayFont.SYSTEM26.getCode() | 0x80, DisplayColor.WHITE.getCode(), 6, dflt }, u8s(b, 5));
        assertEquals("12.5", text(b));
        assertArrayEquals(new int[] { string, 242, 0, 0, 40, 128, 12 }, u8s(b, 7));
        assertArrayEquals(new int[] { 0, DisplayFont.SYSTEM12.getCode(), DisplayColor.WHITE.getCode(), 18, system }, u8s(b, 5));
        assertEquals("", text(b));
        // a rect: outline and fill colour
        assertArrayEquals(new int[] { rect, 1, 0, 0, 60, 128, 40, DisplayColor.WHITE.getCode(), DisplayColor.NONE.getCode() }, u8s(b, 9));
        // a string element named like a global string takes that string's key
        assertArrayEquals(new int[] { string, 1, 0, 2, 62, 100, 12 }, u8s(b, 7));
        assertArrayEquals(new int[] { 0, DisplayFont.SYSTEM12.getCode(), DisplayColor.BLACK.getCode(), 18, global }, u8s(b, 5));
        assertEquals("Lap", text(b));
        // a constant label: key 255, max length 0
        assertArrayEquals(new int[] { string, 255, 0, 0, 110, 128, 14 }, u8s(b, 7));
        assertArrayEquals(new int[] { DisplayAlignment.RIGHT.getCode(), DisplayFont.SYSTEM10.getCode(), DisplayColor.WHITE.getCode(), 0, dflt }, u8s(b, 5));
        assertEquals("km/h", text(b));
        // the hidden page, no sound found for it
        assertArrayEquals(new int[] { page, 1, 1, 0, 0xFF, 0xFF }, u8s(b, 6));

        // strings section: code, uint16 byte length, uint16 count, then each as type, uint16 length, content
        assertEquals(DisplaySection.WF_DISPLAY_SECTION_STRINGS.getCode(), b.get());
        int end = u16(b) + 2 + b.position();
        assertEquals(2, u16(b));
        int globalString = DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode();
        assertArrayEquals(new int[] { globalString, 9, 0, global, 1, 18 }, u8s(b, 6));
        assertEquals("Lap 1", text(b));
        // a global string under a system name keeps that name's system code
        assertArrayEquals(new int[] { globalString, 8, 0, system, 242, 18 }, u8s(b, 6));
        assertEquals("Walk", text(b));
        assertEquals(end, b.position());

        // sounds section: a sound is source, key, uint16 tone count, uint16 frequency and duration per tone
        assertEquals(DisplaySection.WF_DISPLAY_SECTION_SOUNDS.getCode(), b.get());
        assertEquals(1 + 2 + 12, u16(b));
        assertEquals(1, u16(b));
        assertEquals(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode(), b.get());
        assertEquals(12, u16(b));
        assertArrayEquals(new int[] { global, 1 }, u8s(b, 2));
        assertEquals(2, u16(b));
        assertArrayEquals(new int[] { 261, 500, 392, 400 }, new int[] { u16(b), u16(b), u16(b), u16(b) });
        // no bitmaps, so no bitmap section
        assertFalse(b.hasRemaining());
    }

    @Test
    public void legacyBinaryUsesPositionsAsKeys() throws Exception {
        ByteBuffer b = ByteBuffer.wrap(DisplayConfiguration.fromJson(JSON).binaryRepresentationForVersion(2));
        assertEquals(1, u8(b)); // the legacy header always says 1
        assertEquals("run1", text(b));
        assertArrayEquals(new int[] { 4, 1, 0, 0, 2 }, u8s(b, 5));
        assertEquals(2, u8(b));
        // no sound bytes in the page header; elements numbered by position
        assertArrayEquals(new int[] { DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode(), 0, 0, 5 }, u8s(b, 4));
        assertArrayEquals(new int[] { DisplayElement.Type.STRING.getCode(), 0 }, u8s(b, 2));
        b.position(b.position() + 5 + 3 + 2);
        assertEquals("12.5", text(b));
        assertArrayEquals(new int[] { DisplayElement.Type.STRING.getCode(), 1 }, u8s(b, 2));
    }

    private static int u8(ByteBuffer b) {
        return b.get() & 0xFF;
    }

    private static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }

    private static int[] u8s(ByteBuffer b, int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = u8(b);
        return r;
    }

    /** A text after its one-byte length. */
    private static String text(ByteBuffer b) {
        byte[] t = new byte[u8(b)];
        b.get(t);
        return new String(t);
    }
}

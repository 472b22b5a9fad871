package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayDataSource;
import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.Rflkt.LoadConfigResult;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.sim.SimDisplay;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** The display (Rflkt) against the display stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    /**
     * The last three arguments are the configuration versions the display reports, which
     * getConfigVersions reads back as 1, 2, 3.
     */
    private final SimDisplay display = new SimDisplay("Echo", "C0:FF:EE:00:00:20", 1, 2, 3);
    private final List<String> heard = new ArrayList<>();
    private SensorConnection connection;
    private Rflkt rflkt;

    @Before
    public void connect() {
        // Runs before every test; the rflkt field and the recorder exist only after this.
        connection = rig.discover(display.sensor, SensorType.DISPLAY);
        rflkt = (Rflkt) connection.getCurrentCapability(CapabilityType.Rflkt);
        rflkt.addListener(ConnectorRig.record(Rflkt.Listener.class, heard));
    }

    /** A configuration of that name with a page per key, each showing the value of the group of that key. */
    private static DisplayConfiguration config(String id, String... keys) {
        StringBuilder pages = new StringBuilder();
        for (String key : keys) {
            // Each key makes one page holding a group of the same key framed 128 by 64, with a
            // single string element keyed value that starts as "--"; an element is therefore
            // addressed as "key.value", for example "speed.value".
            pages.append(pages.length() == 0 ? "" : ",").append("{'key':'").append(key).append("','elements':[{'type':'group','key':'")
                    .append(key).append("','frame':[0,0,128,64],'elements':[{'type':'string','key':'value','value':'--','frame':[0,20,128,40]}]}]}");
        }
        // The JSON is written with single quotes, which are turned into double quotes at the end,
        // so config("ride", "speed") parses as {"id":"ride","pages":[{"key":"speed",...}]}; a key
        // must not contain a quote.
        return DisplayConfiguration.fromJson(("{'id':'" + id + "','pages':[" + pages + "]}").replace('\'', '"'));
    }

    @Test
    public void loadsAConfigurationShowsValuesAndReportsButtonsAndPages() throws Exception {
        assertArrayEquals(new int[] {1, 2, 3}, rflkt.getConfigVersions());
        // Nothing in this test sets the date, so the display's clock must have been set on
        // connecting.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), display.date.get(Calendar.YEAR));

        DisplayConfiguration ride = config("ride", "speed", "power");
        assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(ride));
        assertTrue(rflkt.isLoading());
        idle(3);
        assertFalse(rflkt.isLoading());
        assertEquals(LoadConfigResult.SUCCESS, rflkt.getLastLoadConfigResult());
        assertEquals("onLoadComplete", heard.get(heard.size() - 1));
        assertEquals("onLoadProgressChanged 100", heard.get(heard.size() - 2));
        // The display receives the binary form built for version 3, together with that version and
        // the configuration id.
        assertArrayEquals(ride.binaryRepresentationForVersion(3), display.config);
        assertEquals(3, display.configVersion);
        assertEquals("ride", display.configId);

        assertTrue(rflkt.setValue("power.value", "250"));
        assertTrue(rflkt.setValue("speed.value", "27.5"));
        // Setting the same value a second time returns false: only a change is sent.
        assertFalse(rflkt.setValue("speed.value", "27.5"));
        idle(1);
        // shown maps a page index to its elements' values; speed is page 0 and power is page 1,
        // following the order of the keys.
        assertEquals(Map.of(0, "27.5"), display.shown.get(0));
        assertEquals(Map.of(0, "250"), display.shown.get(1));

        heard.clear();
        // The mask selects the button; the first argument is the edge, true for down and false for
        // up.
        display.press(true, DisplayButtonPosition.SOUTH_EAST.getMask());
        idle(0.1);
        assertTrue(rflkt.isButtonPressed(DisplayButtonPosition.SOUTH_EAST));
        display.press(false, DisplayButtonPosition.SOUTH_EAST.getMask());
        display.showPage(1);
        idle(1);
        assertSame(ride.getPage(1), rflkt.getPage());
        // The SINGLE press is reported last, after the release and the page change, once the
        // one-second idle has passed.
        assertEquals(List.of("onPageIndexReceived 0", "onButtonStateChanged SOUTH_EAST true", "onButtonStateChanged SOUTH_EAST false", "onPageIndexReceived 1",
                "onButtonPressed SOUTH_EAST SINGLE"), heard);
    }

    @Test
    public void setsAndReadsBackPageBacklightColoursDateOptionsScrollSleepAndSounds() {
        rflkt.loadConfig(config("ride", "speed", "power"));
        idle(3);
        heard.clear();
        // The second argument arrives in the display's greyout field.
        rflkt.sendSetPageIndex(1, 1);
        rflkt.sendSetBacklightPercent(80);
        rflkt.sendSetColorInverted(true);
        rflkt.sendSetDate(new GregorianCalendar(2024, Calendar.MARCH, 9, 17, 45, 30));
        rflkt.sendSetDisplayOptions(DisplayDateFormat.DAY_MONTH, DisplayTimeFormat.HOURS_24, DisplayDayOfWeek.MONDAY, DisplayWatchFaceStyle.ANALOG);
        rflkt.sendSetAutoPageScrollDelay(5000);
        rflkt.sendSetSleepOnDisconnect(true);
        assertTrue(rflkt.sendPlaySound("systemSoundButton"));
        idle(1);
        assertEquals(1, display.page);
        assertEquals(1, display.greyout);
        assertEquals(80, display.backlightPercent);
        assertTrue(display.colorInverted);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 9, 17, 45, 30), display.date);
        // The four chosen options each arrive as 1 in dateOptions.
        assertArrayEquals(new int[] {1, 1, 1, 1}, display.dateOptions);
        assertEquals(5000, display.autoPageScrollMs);
        assertTrue(display.sleepOnDisconnect);
        // Playing "systemSoundButton" sends 3 together with the code of the system data source.
        assertArrayEquals(new int[] {3, DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM.getCode()}, display.sounds.get(0));
        // Setting the date and playing a sound raise no listener call; each of the other settings
        // reports the value that was set.
        assertEquals(List.of("onPageIndexReceived 1", "onBacklightPercentReceived 80", "onColorInvertedReceived true",
                "onDisplayOptionsReceived DAY_MONTH HOURS_24 MONDAY ANALOG", "onAutoPageScrollRecieved", "onSleepOnDisconnectReceived true"), heard);

        // These fields are changed directly on the display, so the values read back must come from
        // the display itself.
        display.backlightPercent = 30;
        display.page = 0;
        rflkt.sendGetBacklightPercent();
        rflkt.sendGetPageIndex();
        rflkt.sendGetColorInverted();
        rflkt.sendGetDisplayOptions();
        idle(1);
        assertEquals(30, rflkt.getBacklightPercent());
        assertEquals(0, rflkt.getPageIndex());
        assertTrue(rflkt.isColorInverted());
        assertEquals(DisplayWatchFaceStyle.ANALOG, rflkt.getWatchfaceStyle());
        // No get was sent for sleep on disconnect, so this still reports the value set above.
        assertTrue(rflkt.isSleepOnDisconnect());
    }

    @Test
    public void aMatchingHashSkipsTheTransferAndAChangedConfigurationIsSentAgain() throws Exception {
        rflkt.loadConfig(config("ride", "speed"));
        idle(3);
        assertEquals(1, display.transfers);

        // An identical configuration loads successfully without a second transfer, since transfers
        // stays at 1.
        assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(config("ride", "speed")));
        idle(3);
        assertEquals(LoadConfigResult.SUCCESS, rflkt.getLastLoadConfigResult());
        assertEquals(1, display.transfers);

        // Even with the wrap, the display's copy must match the configuration's binary form byte
        // for byte.
        String[] keys = new String[240]; // over 256 data packets: their numbers wrap
        Arrays.setAll(keys, i -> "k" + i);
        DisplayConfiguration longer = config("long", keys);
        rflkt.loadConfig(longer);
        idle(3);
        assertEquals(LoadConfigResult.SUCCESS, rflkt.getLastLoadConfigResult());
        assertEquals(2, display.transfers);
        assertArrayEquals(longer.binaryRepresentationForVersion(3), display.config);

        // Loading null succeeds and clears the display's configuration; afterwards setValue has no
        // page to write to and throws IllegalStateException.
        assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(null));
        idle(1);
        assertNull(display.config);
        assertThrows(IllegalStateException.class, () -> rflkt.setValue("a.value", "1"));
    }

    @Test
    public void aLoadIsRefusedWhileOneRunsOrAnotherClientHoldsTheLinkAndTimesOutWhenTheDisplayFallsSilent() {
        DisplayConfiguration ride = config("ride", "speed");
        // With mute set the display answers nothing, so the load cannot complete.
        display.mute = true;
        assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(ride));
        assertEquals(LoadConfigResult.LOAD_ALREADY_IN_PROGRESS, rflkt.loadConfig(ride));
        // The load is still running after 9 seconds but not after 11, so the timeout falls between
        // the two and ends with onLoadFailed TIMEOUT.
        idle(9);
        assertTrue(rflkt.isLoading());
        idle(2);
        assertFalse(rflkt.isLoading());
        assertEquals("onLoadFailed TIMEOUT", heard.get(heard.size() - 1));

        BTLEDevice device = (BTLEDevice) connection.getDevice();
        // While another client holds exclusive mode on the display control point, loadConfig
        // answers BUSY without starting a load; the mode is released so that the last load can go
        // through.
        assertTrue(device.getBlteGatt().requestExclusiveMode("other", BTLECharacteristic.Type.DISPLAY_CONTROL_POINT));
        assertEquals(LoadConfigResult.BUSY, rflkt.loadConfig(ride));
        assertFalse(rflkt.isLoading());
        device.getBlteGatt().releaseExclusiveMode("other");

        display.mute = false;
        assertEquals(LoadConfigResult.SUCCESS, rflkt.loadConfig(ride));
        idle(3);
        assertEquals("ride", display.configId);
    }

    @Test
    public void buttonEdgesMakeSingleDoubleAndLongPresses() {
        int north = DisplayButtonPosition.NORTH_WEST.getMask();
        // Two press-release pairs 0.1 seconds apart form one DOUBLE with no SINGLE, and a press
        // held for 2.5 seconds then forms a LONG.
        display.press(true, north);
        display.press(false, north);
        idle(0.1);
        display.press(true, north);
        display.press(false, north);
        idle(1);
        display.press(true, north);
        idle(2.5);
        display.press(false, north);
        idle(1);
        // Only onButtonPressed calls are kept; the calls for the separate button edges are
        // dropped.
        heard.removeIf(call -> !call.startsWith("onButtonPressed"));
        assertEquals(List.of("onButtonPressed NORTH_WEST DOUBLE", "onButtonPressed NORTH_WEST LONG"), heard);
    }
}

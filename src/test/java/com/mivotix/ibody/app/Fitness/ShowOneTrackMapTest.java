/*
 * Opens the track map screen on a saved walk whose KML data hold three points. It reads the
 * GoogleMap back through the map fragment's async callback and checks the drawn polyline and the
 * camera bounds. It also parses the exported KML with a namespace-aware reader. A second test
 * shows a Play services error dialog fragment, recreates the activity, and expects the fragment to
 * be gone.
 */
package com.mivotix.ibody.app.Fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The map of a recorded track shows its KML points as one line, the camera on their bounds; the exported track is
 * well-formed KML, and a Play services error dialog does not outlive a rotation. */
@RunWith(RobolectricTestRunner.class)
public class ShowOneTrackMapTest {

    /**
     * The array lets the lambda hand the map out; map[0] is still null if the callback has not run
     * by the time this returns.
     */
    private static GoogleMap mapOf(ShowOneTrackMap screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String text(LatLng p) {
        return p.latitude + "," + p.longitude;
    }

    @Test
    public void savedTrackIsDrawnAndFramed() throws Exception {
        StartApp.start();
        OneFitness walk = Global.af.createNewOneFitnessFromLastOneFitness();
        walk.setSportID(Global.as.getSportsEntryAsObjectWithName("Walken").myid);
        // Each line holds longitude and latitude followed by two more fields.
        walk.setKMLData("13.405,52.52,40,0\n13.41,52.525,44,0\n13.4,52.53,42,121\n");
        Global.af.saveOneFitness(walk);

        // The static of must be set before the activity is built, since the screen takes its entry
        // from there.
        ShowOneTrackMap.of = Global.af.loadOneFitness(1);
        ShowOneTrackMap screen = Robolectric.buildActivity(ShowOneTrackMap.class).setup().get();
        // Idling lets the map callbacks and drawing run.
        ShadowLooper.idleMainLooper();

        GoogleMap map = mapOf(screen);
        assertEquals(1, map.getPolylines().size());
        List<String> line = new ArrayList<>();
        for (LatLng p : map.getPolylines().get(0).getPoints()) line.add(text(p));
        // LatLng puts latitude first, the reverse of the KML field order.
        assertEquals(List.of("52.52,13.405", "52.525,13.41", "52.53,13.4"), line);
        LatLngBounds bounds = map.getCameraBounds();
        // The bounds combine extremes from different points: 52.52 comes from the first point and
        // 13.4 from the third.
        assertEquals("52.52,13.4", text(bounds.southwest));
        assertEquals("52.53,13.41", text(bounds.northeast));

        // the exported track is KML that a namespace-aware reader accepts
        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        xml.setNamespaceAware(true);
        // The "*" matches Placemark in any namespace, and there is one Placemark per track point.
        assertEquals(3, xml.newDocumentBuilder().parse(new ByteArrayInputStream(ShowOneTrackMap.of.getKMLDataForExport()
                .getBytes(StandardCharsets.UTF_8))).getElementsByTagNameNS("*", "Placemark").getLength());
    }

    @Test
    public void aPlayServicesErrorShownBeforeARotationIsDroppedAfterIt() {
        StartApp.start();
        // An entry without a track is enough for the screen to open.
        ShowOneTrackMap.of = Global.af.createNewOneFitnessFromLastOneFitness();
        ActivityController<ShowOneTrackMap> controller = Robolectric.buildActivity(ShowOneTrackMap.class).setup();
        ShowOneTrackMap.ErrorDialogFragment error = new ShowOneTrackMap.ErrorDialogFragment();
        error.setDialog(new AlertDialog.Builder(controller.get()).setMessage("Google Play services: 1").create());
        // The tag is used to look the fragment up again after recreation.
        error.show(controller.get().getSupportFragmentManager(), "ibody");
        ShadowLooper.idleMainLooper();

        // recreate destroys the activity and builds a new one, whose fragment manager must no
        // longer hold the dialog.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ibody"));
    }
}

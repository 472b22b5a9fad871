/*
 * Starts the app through StartApp and checks the Global state that start sets up. It then clicks
 * each main button and reads the class named by the intent it started. The emergency screen is
 * built from that intent once before any location fix and once after a simulated GPS fix. A second
 * test opens the weight edit screen through the weights screen and checks which rows the lite
 * layout keeps.
 */
package com.mivotix.ibody.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivotix.ibody.app.Bloodvalues.BloodvaluesActivity;
import com.mivotix.ibody.app.DoItRight.DoitsActivity;
import com.mivotix.ibody.app.Fitness.FitnessActivity;
import com.mivotix.ibody.app.Weights.WeightEditActivity;
import com.mivotix.ibody.app.Weights.WeightsActivity;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start sets up Global and opens every screen; the lite flag limits the edit screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the view and returns the intent the activity started next, or null if it started
     * none.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startSetsUpGlobalAndEveryButtonOpensItsScreen() {
        MainActivity main = StartApp.start();

        assertEquals(Global.VERSION.ATTRAC, Global.vVersion);
        assertTrue(Global.isLiteVersion);
        assertEquals("/data/data/com.attrac.nordicwalkinglite/databases/", DataBaseHelper.DB_PATH);
        // The filter kind and start date are copied from the setup object into Global.
        assertEquals(Global.so.pFilterKind, Global.pFilterKind);
        assertEquals(Global.so.pStartFilterFrom, Global.pDateFilterFrom);
        assertNotNull(Global.as.getSportsEntryAsObjectWithName("Walken"));
        assertEquals(1920, Global.expMainFileNumber);
        assertEquals("Bereit", Global.defaultStatusText);
        // At start the status line shows the default text.
        assertEquals(Global.defaultStatusText, Global.tvStatusText.getText().toString());

        assertEquals(WeightsActivity.class.getName(), click(main, R.id.btnGewicht).getComponent().getClassName());
        assertEquals(BloodvaluesActivity.class.getName(), click(main, R.id.btnBlutwerte).getComponent().getClassName());
        assertEquals(FitnessActivity.class.getName(), click(main, R.id.btnFitness).getComponent().getClassName());
        assertEquals(DoitsActivity.class.getName(), click(main, R.id.btnDoit).getComponent().getClassName());
        assertEquals(PurchaseViewActivity.class.getName(), click(main, R.id.btnKaufen).getComponent().getClassName());
        // no fix yet: the emergency screen says so; with a fix and no track it shows that fix
        Intent notfall = click(main, R.id.btnNotfall);
        // Before any fix the intent carries no extras, and the screen shows "nicht ermittelbar".
        assertNull(notfall.getExtras());
        Activity info = Robolectric.buildActivity(NotfallInfoViewActivity.class, notfall).setup().get();
        assertEquals("nicht ermittelbar", ((TextView) info.findViewById(R.id.tvLat)).getText().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        // The simulated fix is delivered once the looper idles, and the next click passes it on to
        // the screen.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        info = Robolectric.buildActivity(NotfallInfoViewActivity.class, click(main, R.id.btnNotfall)).setup().get();
        assertEquals("48.137", ((TextView) info.findViewById(R.id.tvLat)).getText().toString());
        assertEquals("11.575", ((TextView) info.findViewById(R.id.tvLon)).getText().toString());

        // a screen that stops puts the status line back
        Global.tvStatusText.setText("x");
        // Stopping a screen, here the guide, resets the status line to the default text.
        Robolectric.buildActivity(DoitsActivity.class).setup().stop();
        assertEquals("Bereit", Global.tvStatusText.getText().toString());
    }

    @Test
    public void liteWeightEditScreenShowsOnlyDateWeightFatAndComment() {
        StartApp.start();
        WeightsActivity weights = Robolectric.buildActivity(WeightsActivity.class).setup().get();
        // onPlusPressed takes no view and opens the edit screen.
        weights.onPlusPressed(null);
        Activity lite = Robolectric.buildActivity(WeightEditActivity.class, shadowOf(weights).getNextStartedActivity()).setup().get();

        // the waist is an enabled entry field, yet the lite screen shows the info text in place of its row
        assertTrue(Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal()));
        ViewGroup rows = (ViewGroup) lite.findViewById(R.id.we_base_layout);
        // row ids are WeightEditActivity's MODES ordinals: FETT 2, TAILLE 6, KOMMENTAR 11
        assertNull(rows.findViewById(6));
        assertNotNull(rows.findViewById(2));
        assertNotNull(rows.findViewById(11));
        // The info text is the third child from the end of the rows.
        TextView info = (TextView) rows.getChildAt(rows.getChildCount() - 3);
        assertEquals(lite.getString(R.string.LiteInfoWeight), info.getText().toString());
    }
}

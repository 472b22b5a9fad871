/*
 * Drives the blood values screen through Robolectric on a database seeded with three readings:
 * today's, one from a year ago and one from two years ago. Each test builds the list activity once
 * in the setup. It then works the screen through Ui helpers: the time filters, the graph, the
 * mailed CSV, and the edit screen for adding, editing and deleting. The list and the edit screen
 * are tied together by pausing and stopping the list, building the edit activity from the intent
 * it started or from a tapped row, and then restarting the list so it reloads from the database.
 */
package com.mivotix.ibody.app.Bloodvalues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.androidplot.xy.XYPlot;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Blood values listed by month within the filter, graphed, mailed as CSV, added, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class BloodvaluesTest {

    private ActivityController<BloodvaluesActivity> controller;
    private BloodvaluesActivity blood;

    /**
     * Builds a reading with id "0" and fixed cholesterol, LDL and triglyceride values so the CSV
     * rows can be predicted, then stores it through Global.ab; it is called only after
     * StartApp.start has set that up.
     */
    private static void save(Date when, double systol, double diastol, double pulse, double sugar, String comment) {
        OneBloodValue b = new OneBloodValue();
        b.setMyid("0");
        b.setDate(when);
        b.setSystol(systol);
        b.setDiastol(diastol);
        b.setPulse(pulse);
        b.setBloodsugar(sugar);
        b.setCholesterol(5.2);
        b.setLdl(3.1);
        b.setTriglyceride(1.7);
        b.setComment(comment);
        Global.ab.saveOneBloodvalue(b);
    }

    /**
     * Reads the adapter's items in display order, so each assertion checks both which readings are
     * listed and their order.
     */
    private List<Double> listedSystol() {
        List<Double> s = new ArrayList<>();
        for (Object o : Ui.listed(blood, R.id.lv_allbloodvalues)) s.add(((OneBloodValue) o).getSystol());
        return s;
    }

    /** Values now, a year and two years ago. */
    @Before
    public void start() {
        StartApp.start();
        save(new Date(), 120, 80, 60, 5.5, "morgens");
        save(Ui.monthsFromNow(-12), 130, 85, 70, 6.0, "");
        save(Ui.monthsFromNow(-24), 140, 90, 75, 6.5, "");
        // The activity is built after the saves, so its first list already holds all three
        // readings.
        controller = Robolectric.buildActivity(BloodvaluesActivity.class).setup();
        blood = controller.get();
    }

    @Test
    public void listedWithinTheYearFilterAndMovedByPreviousAndNext() {
        // The last-year window holds only the reading dated twelve months back, the one with 130.
        Ui.filter(blood, R.id.rbJahr, R.id.rb_letztes_jahr);
        assertEquals(Constants.TIMEFILTER.LASTYEAR.ordinal(), Global.pFilterKind);
        assertEquals(Arrays.asList(130.0), listedSystol());
        // Previous moves the window a year back to the 140 reading; two Next clicks pass through
        // last year to the current one with 120.
        Ui.click(blood, R.id.btnFilterPrev);
        assertEquals(Arrays.asList(140.0), listedSystol());
        Ui.click(blood, R.id.btnFilterNext);
        Ui.click(blood, R.id.btnFilterNext);
        assertEquals(Arrays.asList(120.0), listedSystol());
        // Without a date limit the list runs newest first.
        Ui.filter(blood, R.id.rbAlleTage);
        assertEquals(Arrays.asList(120.0, 130.0, 140.0), listedSystol());
    }

    @Test
    public void bloodSugarGraphedInTheChosenUnit() {
        Ui.filter(blood, R.id.rbAlleTage);
        XYPlot plot = Ui.graph(blood, 9); // blood sugar
        // The graph runs oldest first, the reverse of the list.
        assertEquals(Arrays.asList(6.5, 6.0, 5.5), Ui.plotted(plot));
        assertEquals("Blutzucker in mmol", plot.getRangeTitle().getText());

        // Writing the unit to the setup table alone changes nothing; restorePreferences reloads it
        // and btnGrafik redraws the same plot, so 6.5 mmol becomes 117.13, each value scaled by
        // about 18.02.
        Global.so.writeInteger(DataBaseHelper.TBL_SETUP_MOL_UNIT, Constants.MGDL);
        Global.so.restorePreferences();
        Ui.click(blood, R.id.btnGrafik);
        assertEquals(Arrays.asList(117.13, 108.12, 99.11), Ui.plotted(plot));
        assertEquals("Blutzucker in mg/dl", plot.getRangeTitle().getText());
    }

    @Test
    public void csvOfTheFilterRangeIsMailed() {
        // From a year back to today takes the two newer readings and leaves out the one from two
        // years ago.
        Ui.freeFilter(blood, Ui.monthsFromNow(-12), new Date());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        // Rows run newest first, with sugar and lipids at two decimals and pulse whole; lactate is
        // never set and prints 0.00, and an empty comment leaves nothing between the last two
        // semicolons.
        assertArrayEquals(new String[] {
                "Datum;Systolisch/Diastolisch;Blutzucker in mmol/l;Gesamtcholesterin in mmol/l;Laktat in mmol/l;"
                        + "LDL-Cholesterin in mmol/l;Puls;Triglyceride in mmol/l;Kommentar;",
                day.format(new Date()) + ";120/80;5.50;5.20;0.00;3.10;60;1.70;morgens;",
                day.format(Ui.monthsFromNow(-12)) + ";130/85;6.00;5.20;0.00;3.10;70;1.70;;"}, Ui.mailedCsv(blood));
    }

    @Test
    public void addedThroughTheRowsOfTheEditScreenAndSaved() {
        Ui.click(blood, R.id.ivPlusButton);
        // Pausing and stopping stands for leaving the list; the restart and resume further down
        // make it reload.
        controller.pause().stop();
        BloodvalueEditActivity edit = Robolectric.buildActivity(BloodvalueEditActivity.class, shadowOf(blood).getNextStartedActivity()).setup().get();
        assertEquals("140 mm Hg", Ui.value(edit, "Systolisch")); // copied from the last value saved
        Ui.date(edit, Ui.at(2023, 12, 31, 23, 10));
        Ui.number(edit, "Systolisch", 135);
        Ui.number(edit, "Diastolisch", 88);
        Ui.number(edit, "Puls", 64);
        Ui.comment(edit, "nach dem Sport");
        assertEquals("64 bpm", Ui.value(edit, "Puls"));
        Ui.click(edit, R.id.ivSaveButton);
        assertTrue(edit.isFinishing());

        // The reading just saved comes back here even though today's reading has a later date; its
        // blood sugar 6.5 was carried over from the copied values.
        OneBloodValue saved = Global.ab.getNewestBloodvalue();
        assertArrayEquals(new double[] {135, 88, 64, 6.5}, new double[] {saved.getSystol(), saved.getDiastol(), saved.getPulse(), saved.getBloodsugar()}, 1e-9);
        assertEquals("nach dem Sport", saved.getComment());
        controller.restart().resume();
        // An end date at midnight on the 31st still takes in the 23:10 reading of that day.
        Ui.freeFilter(blood, Ui.at(2023, 12, 1, 0, 0), Ui.at(2023, 12, 31, 0, 0));
        assertEquals(Arrays.asList(135.0), listedSystol());
        assertEquals(Ui.at(2023, 12, 31, 23, 10), ((OneBloodValue) Ui.listed(blood, R.id.lv_allbloodvalues).get(0)).getDateAsDate());
    }

    @Test
    public void aValueJustBelowAWholeNumberKeepsItWhenItsDialogIsConfirmed() {
        // This fourth, oldest reading sits at index 3 of the unlimited list.
        save(Ui.monthsFromNow(-36), 150, 95, 79.96, 6.5, "alt");
        Ui.filter(blood, R.id.rbAlleTage);
        controller.pause().stop();
        BloodvalueEditActivity edit = Robolectric.buildActivity(BloodvalueEditActivity.class, Ui.tapChild(blood, R.id.lv_allbloodvalues, 3, 0)).setup().get();
        assertEquals("alt", BloodvalueEditActivity.ob.getComment());
        Ui.row(edit, "Puls").performClick();
        // Confirming the pulse dialog unchanged stores 80 for 79.96 in the static reading the edit
        // screen holds.
        Ui.ok(Ui.dialog());
        assertEquals(80, BloodvalueEditActivity.ob.getPulse(), 1e-9);
    }

    @Test
    public void openedFromTheListAndDeletedOnlyAfterYes() {
        Ui.filter(blood, R.id.rbAlleTage);
        controller.pause().stop();
        BloodvalueEditActivity edit = Robolectric.buildActivity(BloodvalueEditActivity.class, Ui.tapChild(blood, R.id.lv_allbloodvalues, 0, 0)).setup().get();
        assertEquals("morgens", BloodvalueEditActivity.ob.getComment());
        Ui.row(edit, edit.getString(R.string.Eintrag_loeschen)).performClick();
        // No leaves all three readings in place.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, Global.ab.getCompleteRecordCount());
        Ui.delete(edit);
        assertTrue(edit.isFinishing());
        assertEquals(2, Global.ab.getCompleteRecordCount());
        // The reloaded list no longer holds today's reading.
        controller.restart().resume();
        assertEquals(Arrays.asList(130.0, 140.0), listedSystol());
    }
}

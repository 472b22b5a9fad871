/*
 * Drives the fitness screen through Robolectric for a user weighing 80 kg. The data are two walks
 * this morning and a jog exactly a week back, and the list activity is built once in the setup.
 * The tests filter the list by period and by sport, graph distance per day in both unit systems,
 * and check the mailed CSV. They also add, reopen and delete entries on the edit screen. That
 * screen is built from the intent the list started or from a tapped row, and the list is stopped
 * first and restarted afterwards so it reloads.
 */
package com.mivotix.ibody.app.Fitness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.androidplot.xy.XYPlot;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;
import com.mivotix.ibody.app.Sports.OneSport;
import com.mivotix.ibody.app.Weights.OneWeight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Fitness entries listed by month and sport, graphed per day, mailed as CSV, added, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FitnessTest {

    private ActivityController<FitnessActivity> controller;
    private FitnessActivity fitness;

    /**
     * Returns the date the given number of days back at the given full hour, with minutes and
     * seconds zeroed.
     */
    private static Date todayAt(int daysBack, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /**
     * Heights, max speed and both heart rates are fixed so the CSV rows can be predicted.
     */
    private static void save(Date when, String sport, double seconds, double km, String comment) {
        OneFitness f = new OneFitness();
        f.setMyid("0");
        f.setDate(when);
        f.setSportID(Global.as.getSportsEntryAsObjectWithName(sport).myid);
        f.setTime(seconds);
        f.setLength(km);
        f.setHeights(120);
        f.setMaxSpeed(8);
        f.setMaxHF(150);
        f.setAVGHF(130);
        f.setComment(comment);
        f.setKMLData("");
        Global.af.saveOneFitness(f);
    }

    /**
     * The entries are identified by their comments, in display order.
     */
    private List<String> listed() {
        List<String> l = new ArrayList<>();
        for (Object o : Ui.listed(fitness, R.id.lv_allfitnesses)) l.add(((OneFitness) o).getComment());
        return l;
    }

    /** A user of 80 kg; two walks this morning, a run a week ago. */
    @Before
    public void start() {
        StartApp.start();
        // The weight is saved first so calories can be derived from it.
        OneWeight w = Global.aw.createNewOneWeightFromLastOneWeight();
        w.setWeightvalueinKG(80);
        Global.aw.saveOneWeight(w);
        Global.as.getAllSportsAsStringArray(); // the default sports, as the fitness screen creates them on first use
        save(todayAt(0, 6), "Walken", 5400, 10, "Runde");
        save(todayAt(0, 7), "Walken", 1800, 5, "kurz");
        save(todayAt(7, 6), "Joggen", 1800, 5, "Lauf");
        controller = Robolectric.buildActivity(FitnessActivity.class).setup();
        fitness = controller.get();
    }

    @Test
    public void listedBySportAndDistanceGraphedPerDayOfTheWeek() {
        Ui.filter(fitness, R.id.rbAlleTage);
        // Newest first across all sports: kurz at 7:00, then Runde at 6:00, then the run from a
        // week ago.
        assertEquals(Arrays.asList("kurz", "Runde", "Lauf"), listed());
        Spinner sports = fitness.findViewById(R.id.spSports);
        // The index is shifted by one because position 0 of the spinner is "Alle"; idling the
        // looper lets the selection listener refilter the list.
        sports.setSelection(Global.as.getAllSportsAsStringArray().indexOf("Joggen") + 1, false); // after "Alle"
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Lauf"), listed());
        // Back to all sports, so the graph below sums every sport.
        sports.setSelection(0, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // This week holds both of today's walks, summed into one day point: 10 + 5 = 15 km.
        Ui.filter(fitness, R.id.rbWoche, R.id.rb_diese_woche);
        XYPlot plot = Ui.graph(fitness, 2); // distance, summed per day
        assertEquals(Arrays.asList(15.0), Ui.plotted(plot));
        // A run seven days back always falls in the previous week, so only its 5 km are shown.
        Ui.click(fitness, R.id.btnFilterPrev);
        assertEquals(Arrays.asList(5.0), Ui.plotted(plot));
        // The unit switch takes effect only after the graph is redrawn; 5 km becomes 3.11 mi.
        Global.so.pUnits = Constants.IMPERIAL; // in miles
        Ui.click(fitness, R.id.btnGrafik);
        assertEquals(Arrays.asList(3.11), Ui.plotted(plot));
    }

    @Test
    public void csvOfTheFilterRangeIsMailed() {
        // Today to today takes both walks but not the run.
        Ui.freeFilter(fitness, new Date(), new Date());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        String today = day.format(new Date());
        // Walking burns 6.4 kcal a minute at 80 kg, so 30 minutes give 192 and 90 minutes give
        // 576; speeds are 5 km in 0.5 h = 10 and 10 km in 1.5 h = 6.67; steps are never set and
        // print 0.
        assertArrayEquals(new String[] {
                "Datum;Zeit in h:m:s;Kalorien in kcal;Länge in km;Geschwindigkeit in km/h;Max. Geschwindigkeit in km/h;"
                        + "Höhendifferenz in m;Max. HF;∅ HF;Schritte;Kommentar;",
                today + ";0:30;192;5.00;10.00;8.00;120;150;130;0;kurz;",
                today + ";1:30;576;10.00;6.67;8.00;120;150;130;0;Runde;"}, Ui.mailedCsv(fitness));
    }

    @Test
    public void walkAddedThroughTheRowsOfTheEditScreenAndSaved() {
        Ui.click(fitness, R.id.ivPlusButton);
        // Pausing and stopping stands for leaving the list before the edit screen opens.
        controller.pause().stop();
        FitnessEditActivity edit = Robolectric.buildActivity(FitnessEditActivity.class, shadowOf(fitness).getNextStartedActivity()).setup().get();
        Ui.date(edit, Ui.at(2024, 6, 2, 18, 5));
        // The Zeit row opens a dialog with hour and minute pickers; 1 h 15 min is stored as 4500
        // s.
        Ui.row(edit, "Zeit").performClick();
        AlertDialog time = Ui.dialog();
        ((NumberPicker) time.findViewById(R.id.npHours)).setValue(1);
        ((NumberPicker) time.findViewById(R.id.npMinutes)).setValue(15);
        Ui.ok(time);
        Ui.number(edit, "Länge", 8.4);
        Ui.number(edit, "Höhendifferenz", 95);
        Ui.comment(edit, "Abendrunde");
        assertEquals("1:15", Ui.value(edit, "Zeit"));
        Ui.click(edit, R.id.ivSaveButton);
        assertTrue(edit.isFinishing());

        controller.restart().resume();
        // An end date at midnight on the 2nd still takes in the 18:05 entry of that day.
        Ui.freeFilter(fitness, Ui.at(2024, 6, 1, 0, 0), Ui.at(2024, 6, 2, 0, 0));
        assertEquals(Arrays.asList("Abendrunde"), listed());
        OneFitness saved = (OneFitness) Ui.listed(fitness, R.id.lv_allfitnesses).get(0);
        assertEquals("Walken", saved.getSportAsOneSport().sportEntryName); // the only sport of this version
        assertArrayEquals(new double[] {4500, 8.4, 95}, new double[] {saved.getTime(), saved.getLength(), saved.getHeightsInMeter()}, 1e-9);
        assertEquals(Ui.at(2024, 6, 2, 18, 5), saved.getDateAsDate());
    }

    @Test
    public void aMinutesOnlyTimeKeepsItsHoursWhenItsDialogIsConfirmed() {
        OneSport walk = Global.as.getSportsEntryAsObjectWithName("Walken");
        // Hours are hidden for walks and saved, so the edit screen reads that setting.
        walk.showHours = 0;
        Global.as.saveOneSport(walk);
        Ui.filter(fitness, R.id.rbAlleTage);
        controller.pause().stop();
        FitnessEditActivity edit = Robolectric.buildActivity(FitnessEditActivity.class, Ui.tapChild(fitness, R.id.lv_allfitnesses, 0, 1)).setup().get();
        assertEquals("Runde", FitnessEditActivity.of.getComment());
        Ui.row(edit, "Zeit").performClick();
        Ui.ok(Ui.dialog());
        // Confirming unchanged keeps the full 5400 s even though the sport hides hours.
        assertEquals(5400, FitnessEditActivity.of.getTime(), 1e-9);
    }

    @Test
    public void openedFromTheListAndDeletedOnlyAfterYes() {
        Ui.filter(fitness, R.id.rbAlleTage);
        controller.pause().stop();
        FitnessEditActivity edit = Robolectric.buildActivity(FitnessEditActivity.class, Ui.tapChild(fitness, R.id.lv_allfitnesses, 0, 0)).setup().get();
        assertEquals("kurz", FitnessEditActivity.of.getComment());
        Ui.row(edit, edit.getString(R.string.Eintrag_loeschen)).performClick();
        // No leaves all three entries in place.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, Global.af.getCompleteRecordCount());
        Ui.delete(edit);
        assertTrue(edit.isFinishing());
        assertEquals(2, Global.af.getCompleteRecordCount());
        controller.restart().resume();
        // The reloaded list no longer holds kurz.
        assertEquals(Arrays.asList("Runde", "Lauf"), listed());
    }
}

/*
 * Drives WeightsActivity and WeightEditActivity through the Ui helpers. The tests cover listing by
 * month with previous and next, the free filter kept across restorePreferences, the BMI and weight
 * graphs with their coloured bands, the mailed CSV, and adding and deleting entries. @Before
 * stores height and birthday through Global.so and reloads them, saves four entries through
 * Global.aw and builds the list. The activity controller is kept, so a test can stop the list
 * while the edit screen is open and restart it afterwards to see the list read the data again.
 */
package com.mivotix.ibody.app.Weights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.RectRegion;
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

/** Weights listed by month within the filter, graphed, mailed as CSV, added, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class WeightsTest {

    /**
     * Held across a test so the list can be paused, stopped and restarted around the edit screen.
     */
    private ActivityController<WeightsActivity> controller;
    private WeightsActivity weights;

    private static void save(Date when, double kg, double fat, double waist, double hip, String comment) {
        OneWeight w = new OneWeight();
        w.setMyid("0");
        w.setDate(when);
        w.setWeightvalueinKG(kg);
        w.setFatRelativeinProzent(fat);
        w.setWaistinCM(waist);
        w.setHipinCM(hip);
        w.setComment(comment);
        Global.aw.saveOneWeight(w);
    }

    private List<Double> listedKg() {
        List<Double> kg = new ArrayList<>();
        // Ui.listed returns the list's items, which are OneWeight entries.
        for (Object o : Ui.listed(weights, R.id.lv_allweights)) kg.add(((OneWeight) o).getWeightvalueinKG());
        return kg;
    }

    /** 180 cm, 40 years old; one weight now, one, two and fourteen months ago. */
    @Before
    public void start() {
        StartApp.start();
        // The values are written to storage and then loaded into Global.so by restorePreferences.
        Global.so.writeInteger(DataBaseHelper.TBL_SETUP_HEIGHT_IN_CM, 180);
        // 40 years and 2 months back, so the user is 40 and the birthday has already passed.
        Global.so.writeDate(DataBaseHelper.TBL_SETUP_TIBIRTHDAY, Ui.monthsFromNow(-40 * 12 - 2));
        Global.so.restorePreferences();
        save(new Date(), 80, 20, 90, 100, "heute");
        save(Ui.monthsFromNow(-1), 81, 21, 91, 100, "vor einem\nMonat");
        save(Ui.monthsFromNow(-2), 82, 22, 92, 100, "");
        // Saved last but oldest by date: it lies outside every month filter, and the edit screen
        // copies from it.
        save(Ui.monthsFromNow(-14), 90, 25, 99, 100, "alt");
        controller = Robolectric.buildActivity(WeightsActivity.class).setup();
        weights = controller.get();
    }

    @Test
    public void listedByMonthWithinTheFilterAndMovedByPreviousAndNext() {
        Ui.filter(weights, R.id.rbMonat, R.id.rb_dieser_monat);
        assertEquals(Arrays.asList(80.0), listedKg());

        Ui.click(weights, R.id.btnFilterPrev);
        // A step back from THISMONTH turns the kind into LASTMONTH.
        assertEquals(Constants.TIMEFILTER.LASTMONTH.ordinal(), Global.pFilterKind);
        assertEquals(Arrays.asList(81.0), listedKg());
        Ui.click(weights, R.id.btnFilterPrev);
        assertEquals(Arrays.asList(82.0), listedKg());
        Ui.click(weights, R.id.btnFilterNext);
        assertEquals(Arrays.asList(81.0), listedKg());

        // a free range lists whole months, newest first; the filter is kept for the next start
        Ui.freeFilter(weights, Ui.monthsFromNow(-2), new Date());
        // Newest first; the entry from 14 months ago lies outside the range.
        assertEquals(Arrays.asList(80.0, 81.0, 82.0), listedKg());
        Global.so.restorePreferences();
        assertEquals(Constants.TIMEFILTER.FREEFILTER.ordinal(), Global.so.pFilterKind);
        // After a reload the stored upper bound matches the bound in force.
        assertEquals(Global.pDateFilterTo, Global.so.pStartFilterTo);
    }

    /** The coloured BMI bands under the graph, from the top: "min-max:colour". */
    private static List<String> bands(XYPlot plot) {
        // The bands are the regions of the first series' formatter.
        LineAndPointFormatter f = (LineAndPointFormatter) plot.getRegistry().getSeriesAndFormatterList().get(0).getFormatter();
        List<String> shown = new ArrayList<>();
        for (RectRegion r : f.getRegions().elements()) {
            // The mask drops the alpha byte and toHexString drops leading zeros, so pure green
            // prints as "ff00".
            shown.add(r.getMinY() + "-" + r.getMaxY() + ":" + Integer.toHexString(f.getRegionFormatter(r).getPaint().getColor() & 0xFFFFFF));
        }
        return shown;
    }

    @Test
    public void bmiGraphedOverTheUsersNormalBand() {
        Ui.freeFilter(weights, Ui.monthsFromNow(-2), new Date());
        XYPlot plot = Ui.graph(weights, 1); // BMI
        // 82, 81 and 80 kg at 1.8 m give 25.31, 25.0 and 24.69, oldest first.
        assertEquals(Arrays.asList(25.31, 25.0, 24.69), Ui.plotted(plot));

        // WHO bands at 40 years: normal 21 to 26, yellow below and up to 30, red to 40; DGE bands by gender
        assertEquals(Arrays.asList("40.0-Infinity:7c0c0c", "30.0-40.0:ff0000", "26.0-30.0:ffff00", "21.0-26.0:ff00",
                "-Infinity-21.0:ffff00"), bands(plot));
        Global.so.pBMI_Kind = Constants.BMI_KIND_DGE;
        Global.so.pGender = Constants.GENDER_FEMALE;
        // Settings changed after drawing take effect only when btnGrafik redraws the plot.
        Ui.click(weights, R.id.btnGrafik);
        // Index 3 is the normal band, here the DGE range for women.
        assertEquals("19.0-24.0:ff00", bands(plot).get(3));

        Ui.graph(weights, 0); // weight, in kg
        assertEquals(Arrays.asList(82.0, 81.0, 80.0), Ui.plotted(plot));
        assertEquals("Gewicht in kg", plot.getRangeTitle().getText());
        Global.so.pWeightUnit = Constants.STONES;
        Ui.click(weights, R.id.btnGrafik);
        // 82 kg is 180.78 lb ÷ 14 = 12.91 st, and 80 kg gives 12.6 st.
        assertEquals(Arrays.asList(12.91, 12.76, 12.6), Ui.plotted(plot));
        assertEquals("Gewicht in st", plot.getRangeTitle().getText());
    }

    @Test
    public void csvOfTheFilterRangeIsMailed() {
        // Starting one month back leaves out the entry from two months ago.
        Ui.freeFilter(weights, Ui.monthsFromNow(-1), new Date());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        // With no field settings changed, every column is in kg, % and cm, and the comment's line
        // break becomes a space.
        assertArrayEquals(new String[] {
                "Datum;Gewicht in kg;Fettanteil in %;Taillenumfang in cm;Hüftumfang in cm;BMI;WHR;Kommentar;",
                day.format(new Date()) + ";80.00;20.00;90.00;100.00;24.69;0.90;heute;",
                day.format(Ui.monthsFromNow(-1)) + ";81.00;21.00;91.00;100.00;25.00;0.91;vor einem Monat;"}, Ui.mailedCsv(weights));
    }

    @Test
    public void addedThroughTheRowsOfTheEditScreenAndSaved() {
        Ui.click(weights, R.id.ivPlusButton);
        // The list is stopped as it would be while the edit screen covers it.
        controller.pause().stop();
        WeightEditActivity edit = Robolectric.buildActivity(WeightEditActivity.class, shadowOf(weights).getNextStartedActivity()).setup().get();
        // The new entry's default is copied from the entry saved last, the 14-month-old 90 kg, not
        // the newest by date.
        assertEquals("90.0 kg", Ui.value(edit, "Gewicht")); // copied from the last entry saved
        Ui.date(edit, Ui.at(2024, 2, 29, 7, 45));
        Ui.number(edit, "Gewicht", 72.5);
        Ui.number(edit, "Fettanteil", 18.3);
        Ui.comment(edit, "nach dem Laufen");
        assertEquals("18.3%", Ui.value(edit, "Fettanteil"));
        Ui.click(edit, R.id.ivSaveButton);
        assertTrue(edit.isFinishing());

        OneWeight saved = Global.aw.getNewestWeight();
        // The waist was not edited, so the 99 cm copied from that entry is saved with it.
        assertArrayEquals(new double[] {72.5, 18.3, 99}, new double[] {saved.getWeightvalueinKG(), saved.getFatRelativeinProzent(), saved.getWaistinCM()}, 1e-9);
        assertEquals("nach dem Laufen", saved.getComment());
        // Restarting lets the list read the new entry.
        controller.restart().resume();
        // The range covers February 2024, where only the new entry, dated 29 February, lies.
        Ui.freeFilter(weights, Ui.at(2024, 2, 1, 0, 0), Ui.at(2024, 2, 29, 0, 0));
        assertEquals(Arrays.asList(72.5), listedKg());
        assertEquals(Ui.at(2024, 2, 29, 7, 45), ((OneWeight) Ui.listed(weights, R.id.lv_allweights).get(0)).getDateAsDate());
    }

    @Test
    public void openedFromTheListAndDeletedOnlyAfterYes() {
        // With all days shown, row 0 is today's entry because the list runs newest first.
        Ui.filter(weights, R.id.rbAlleTage);
        controller.pause().stop();
        WeightEditActivity edit = Robolectric.buildActivity(WeightEditActivity.class, Ui.tapChild(weights, R.id.lv_allweights, 0, 0)).setup().get();
        // The static WeightEditActivity.ow holds the entry the edit screen opened.
        assertEquals("heute", WeightEditActivity.ow.getComment());
        Ui.row(edit, edit.getString(R.string.Eintrag_loeschen)).performClick();
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels, so all four entries remain.
        assertEquals(4, Global.aw.getCompleteRecordCount());
        Ui.delete(edit);
        assertTrue(edit.isFinishing());
        assertEquals(3, Global.aw.getCompleteRecordCount());
        controller.restart().resume();
        // The three remaining entries, newest first.
        assertEquals(Arrays.asList(81.0, 82.0, 90.0), listedKg());
    }
}

/*
 * Checks OneWeight's unit conversions and display strings, the BMI and WHR colour bands chosen by
 * age, gender and BMI kind, the user's age from the birthday, and the CSV built by Global.aw. Each
 * test sets fields of Global.so directly and then reads values from OneWeight, so a change of unit
 * or gender shows up on the next call without rebuilding the entry. @Before calls StartApp.start,
 * so each test begins from the app's starting settings. weight builds a minimal entry, and colours
 * and whrColours turn a row of values into a row of colours, so one assertion checks both edges of
 * a band.
 */
package com.mivotix.ibody.app.Weights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** Weight rules: unit conversions, BMI and WHR bands, the user's age, the CSV columns. */
@RunWith(RobolectricTestRunner.class)
public class WeightRulesTest {

    /**
     * GREEN marks the normal band and YELLOW the values just outside it, in both the BMI and the
     * WHR checks.
     */
    private static final int GREEN = Color.argb(255, 90, 176, 72), YELLOW = Color.argb(255, 255, 255, 135);

    @Before
    public void start() {
        StartApp.start();
    }

    /**
     * Only the id, the kilograms and an empty comment are set; waist, hip and the other measures
     * keep OneWeight's defaults.
     */
    private static OneWeight weight(double kg) {
        OneWeight w = new OneWeight();
        w.setMyid("0");
        w.setWeightvalueinKG(kg);
        w.setComment("");
        return w;
    }

    /**
     * Goes back by years and then forward by days. A negative day count puts the birthday already
     * past this year and a positive one just ahead, so yearsAgo(40, -3) gives age 40 and
     * yearsAgo(40, 3) gives 39.
     */
    private static Date yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    @Test
    public void weightsAndLengthsConvertBetweenUnits() {
        OneWeight w = weight(100);
        // 100 kg × 2.20462262 lb/kg = 220.462262 lb.
        assertEquals(220.462262, w.getWeightvalueinPound(), 1e-6);
        w.setWeightvalueinPound(176.37);
        assertEquals(80.0, w.getWeightvalueinKG(), 0.001);
        assertEquals("80.0 kg", w.getWeightConverted());
        Global.so.pWeightUnit = Constants.POUND;
        assertEquals("176.4 lb", w.getWeightConverted());
        Global.so.pWeightUnit = Constants.STONES;
        // 176.37 lb is 12 × 14 = 168 lb plus 8.37 lb, shown as stones:pounds with the pounds
        // rounded to 8.4.
        assertEquals("12:8.4", w.getWeightConverted()); // 12 st 8.4 lb

        w.setWaistinCM(90);
        // 90 cm ÷ 2.54 = 35.43 in; the hip line is 40 in × 2.54 = 101.6 cm.
        assertEquals(35.43, w.getWaistinInch(), 0.005);
        w.setHipinInch(40);
        assertEquals(101.6, w.getHipinCM(), 0.001);

        w.setFatAbsoluteinkg(20);
        // The percentage comes from the absolute fat and the weight: 20 kg of 80 kg is 25 %.
        assertEquals(25, w.getFatRelativeinProzent(), 1e-4);
        assertEquals(44.09, w.getFatAbsoluteinlb(), 0.005);
        w.setWaterAbsoluteinlb(88.185);
        // 88.185 lb is about 40 kg, half of 80 kg, so the water share reads 50 %.
        assertEquals(50, w.getWaterRelativeinProzent(), 0.001);
        Global.so.pFatEntry = Constants.ABSOLUTE;
        // getFatConverted follows pFatEntry first and then the weight unit, so the same 20 kg
        // shows as 44.1 lb, 20.0 kg or 25.0%.
        assertEquals("44.1 lb", w.getFatConverted());
        Global.so.pWeightUnit = Constants.KG;
        assertEquals("20.0 kg", w.getFatConverted());
        Global.so.pFatEntry = Constants.RELATIVE;
        assertEquals("25.0%", w.getFatConverted());
    }

    @Test
    public void editScreenInPoundsStoresKilograms() {
        // The units are set before either activity is built, so the edit screen shows and reads
        // pounds.
        Global.so.pWeightUnit = Constants.POUND;
        Global.so.pFatEntry = Constants.ABSOLUTE;
        WeightsActivity list = Robolectric.buildActivity(WeightsActivity.class).setup().get();
        Ui.click(list, R.id.ivPlusButton);
        WeightEditActivity edit = Robolectric.buildActivity(WeightEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // A new user's 70 kg × 2.20462262 = 154.32 lb, shown as 154.3 lb.
        assertEquals("154.3 lb", Ui.value(edit, "Gewicht")); // the new user's 70 kg
        Ui.number(edit, "Gewicht", 176.4);
        Ui.number(edit, "Fettanteil", 35.2);
        Ui.click(edit, R.id.ivSaveButton);
        OneWeight saved = Global.aw.getNewestWeight();
        // 176.4 lb ÷ 2.20462262 = 80.013 kg. The 35.2 lb of absolute fat is 15.97 kg, and 15.97 ÷
        // 80.013 = 19.95 %, so the entry is stored as kilograms and a percentage.
        assertEquals(80.013, saved.getWeightvalueinKG(), 0.001);
        assertEquals(19.95, saved.getFatRelativeinProzent(), 0.005);
    }

    @Test
    public void bmiBandsFollowTheUsersAgeOrGender() {
        // BMI is kg ÷ height² in metres; with 1 m the weight entered is the BMI itself.
        Global.so.pHeightInCm = 100; // so a weight in kg is its BMI
        Global.so.pBirthday = yearsAgo(40, -3);
        assertEquals(40, Global.so.getAgeOfUser());
        Global.so.pBirthday = yearsAgo(40, 3);
        assertEquals(39, Global.so.getAgeOfUser());
        Global.so.pBirthday = yearsAgo(0, 3);
        // A birthday 3 days ahead lies in the future, and getAgeOfUser rejects it with an
        // exception.
        assertThrows(IllegalArgumentException.class, () -> Global.so.getAgeOfUser());

        Global.so.pBirthday = yearsAgo(40, -3); // WHO, 36 to 45 years: 21 to 26
        // At age 40, 21 to 26 is green and the values just outside it are yellow; 30.1 and 40.1
        // fall into two red bands.
        assertArrayEquals(new int[] {YELLOW, GREEN, GREEN, YELLOW, Color.argb(255, 255, 135, 135), Color.argb(255, 255, 50, 135)}, colours(20.9, 21.1, 25.9, 26.1, 30.1, 40.1));
        Global.so.pBirthday = yearsAgo(70, -3); // over 65: 24 to 29
        assertArrayEquals(new int[] {YELLOW, GREEN, GREEN, YELLOW}, colours(23.9, 24.1, 28.9, 29.1));
        // Thirty days old counts as age 0, which takes the default band of 18.5 to 25.
        Global.so.pBirthday = yearsAgo(0, -30); // age 0, not known: 18.5 to 25
        assertArrayEquals(new int[] {YELLOW, GREEN, GREEN, YELLOW}, colours(18.4, 18.6, 24.9, 25.1));

        // The DGE kind ignores age and picks the band by gender, as the next two rows show.
        Global.so.pBMI_Kind = Constants.BMI_KIND_DGE; // by gender: women 19 to 24, men 20 to 25
        Global.so.pGender = Constants.GENDER_FEMALE;
        assertArrayEquals(new int[] {YELLOW, GREEN, GREEN, YELLOW}, colours(18.9, 19.1, 23.9, 24.1));
        Global.so.pGender = Constants.GENDER_MALE;
        assertArrayEquals(new int[] {YELLOW, GREEN, GREEN, YELLOW}, colours(19.9, 20.1, 24.9, 25.1));

        Global.so.pHeightInCm = 180;
        // 80 ÷ 1.8² = 24.69.
        assertEquals(24.69, weight(80).getBmiAsDouble(), 0.005);
        Global.so.pHeightInCm = 0;
        // A height of 0 gives a BMI of 0 rather than a division result.
        assertEquals(0, weight(80).getBmiAsDouble(), 0);
    }

    private static int[] colours(double... bmis) {
        int[] c = new int[bmis.length];
        for (int i = 0; i < bmis.length; i++) c[i] = weight(bmis[i]).getBMIColorAsInt();
        return c;
    }

    @Test
    public void whrBandsFollowTheGender() {
        int orange = Color.argb(255, 255, 185, 135);
        Global.so.pGender = Constants.GENDER_FEMALE;
        // With the hip at 100 cm the WHR is waist ÷ 100. For women 0.79 is green, 0.81 and 0.85
        // yellow and 0.86 orange; for men the steps lie at 0.90 and 1.00.
        assertArrayEquals(new int[] {GREEN, YELLOW, YELLOW, orange}, whrColours(79, 81, 85, 86));
        Global.so.pGender = Constants.GENDER_MALE;
        assertArrayEquals(new int[] {GREEN, YELLOW, YELLOW, orange}, whrColours(89, 91, 100, 101));
        OneWeight noHip = weight(80);
        noHip.setWaistinCM(80);
        // With no hip measure the ratio shows as 0.00.
        assertEquals("0.00", noHip.getWHRAsString());
    }

    /**
     * A fresh 80 kg entry per waist, each with a 100 cm hip.
     */
    private static int[] whrColours(double... waists) {
        int[] c = new int[waists.length];
        for (int i = 0; i < waists.length; i++) {
            OneWeight w = weight(80);
            w.setWaistinCM(waists[i]);
            w.setHipinCM(100);
            c[i] = w.getWHRColorAsInt();
        }
        return c;
    }

    @Test
    public void csvHasTheEnabledColumnsInTheUsersUnitsForTheFilterRange() {
        Date from = Ui.at(2024, 3, 1, 0, 0), to = Ui.at(2024, 3, 31, 23, 59);
        Global.pDateFilterFrom = from;
        Global.pDateFilterTo = to;
        // One entry on each bound and one a second outside each bound; only the two on the bounds
        // appear in the CSV, newest first.
        for (Date when : new Date[] {from, to, new Date(to.getTime() + 1000), new Date(from.getTime() - 1000)}) {
            OneWeight w = weight(80);
            w.setDate(when);
            w.setWaistinCM(90);
            w.setHipinCM(100);
            w.setBreastinCM(100);
            w.setComment("zwei\nZeilen");
            Global.aw.saveOneWeight(w);
        }
        // Each line reads id|name|flag, and flag 0 leaves Fettanteil out. The CSV puts Brustumfang
        // before WHR although the field list has them the other way round, so the export fixes its
        // own column order.
        Global.so.pWeightentryfields = "3|Gewicht|1\n4|Fettanteil|0\n2|WHR|1\n38|Brustumfang|1";
        Global.so.pWeightUnit = Constants.POUND;
        Global.so.pUnits = Constants.IMPERIAL;
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        // 80 kg is 176.37 lb, 100 cm is 39.37 in and the WHR is 90 ÷ 100. The comment's line break
        // becomes a space, so each record stays on one line.
        assertArrayEquals(new String[] {"Datum;Gewicht in lb;Brustumfang in inch;WHR;Kommentar;",
                day.format(to) + ";176.37;39.37;0.90;zwei Zeilen;", day.format(from) + ";176.37;39.37;0.90;zwei Zeilen;"},
                Global.aw.getDataAsCSV(RuntimeEnvironment.getApplication()).split("\n"));

        // In stones the header unit becomes "st" and the value uses the 12:8.4 form.
        Global.so.pWeightUnit = Constants.STONES;
        Global.so.pWeightentryfields = "3|Gewicht|1";
        assertArrayEquals(new String[] {"Datum;Gewicht in st;Kommentar;", day.format(to) + ";12:8.4;zwei Zeilen;", day.format(from) + ";12:8.4;zwei Zeilen;"},
                Global.aw.getDataAsCSV(RuntimeEnvironment.getApplication()).split("\n"));
    }
}

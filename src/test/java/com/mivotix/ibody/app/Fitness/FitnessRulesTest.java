/*
 * Checks the conversions of fitness entries outside any screen, after StartApp.start has filled
 * Global. Every entry is a walk with a given time and length. The tests cover speeds and paces in
 * metric and imperial units, the time string shaped by the sport's shown hours, minutes and
 * seconds, calories taken from the newest saved weight, and the CSV of a date range set directly
 * on Global.
 */
package com.mivotix.ibody.app.Fitness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;
import com.mivotix.ibody.app.Sports.OneSport;
import com.mivotix.ibody.app.Weights.OneWeight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;

/** Fitness rules: speeds, paces and distances in both unit systems, the time as the sport shows it, calories, CSV. */
@RunWith(RobolectricTestRunner.class)
public class FitnessRulesTest {

    private OneSport walk;

    @Before
    public void start() {
        StartApp.start();
        walk = Global.as.getSportsEntryAsObjectWithName("Walken");
    }

    /**
     * Makes an unsaved walk with the given seconds and kilometres and no date set.
     */
    private OneFitness entry(double seconds, double km) {
        OneFitness f = new OneFitness();
        f.setMyid("0");
        f.setSportID(walk.myid);
        f.setTime(seconds);
        f.setLength(km);
        f.setComment("");
        return f;
    }

    @Test
    public void speedsPacesAndDistancesInBothUnitSystems() {
        OneFitness f = entry(3600, 10);
        // 10 km in 3600 s gives 10 km/h, 60/10 = 6 min/km, 10000/3600 = 2.78 m/s, 6.21 mi/h,
        // 60/6.21 = 9.66 min/mi and 9.11 ft/s.
        assertArrayEquals(new double[] {10, 6, 2.78, 6.21, 9.66, 9.11},
                new double[] {f.getPaceinKM_H(), f.getPaceinMin_KM(), f.getPaceinM_S(), f.getPaceinMI_H(), f.getPaceinMin_MI(), f.getPaceinFT_S()}, 0.005);
        // A zero time gives a speed of 0 rather than an infinite one.
        assertEquals(0, entry(0, 10).getPaceinKM_H(), 0);
        assertEquals("6.0 min/km", f.getPaceConverted()); // walking is measured in min/km

        // Each max speed setter overwrites the stored value: 5 min/km is 12 km/h, 10 min/mi is 6
        // mi/h or 9.66 km/h, and 11 ft/s is 12.07 km/h.
        f.setMaxSpeedinMIN_KM(5);
        assertArrayEquals(new double[] {12, 7.46, 3.33}, new double[] {f.getMaxSpeedinKM_H(), f.getMaxSpeedinMI_H(), f.getMaxSpeedinM_S()}, 0.005);
        f.setMaxSpeedinMIN_MI(10);
        assertEquals(9.66, f.getMaxSpeedinKM_H(), 0.005);
        f.setMaxSpeedinFT_S(11);
        assertEquals(12.07, f.getMaxSpeedinKM_H(), 0.005);

        f.setLengthinMiles(3.10686);
        assertEquals(5, f.getLength(), 1e-4);
        f.setHeightsinFoot(328.084);
        assertEquals(100, f.getHeightsInMeter(), 1e-4);
        // Switching pUnits on Global.so changes the converted strings straight away; the pace of
        // 9.66 min/mi is shown as 9.7.
        Global.so.pUnits = Constants.IMPERIAL;
        assertEquals("3.1 mi/328 ft/9.7 min/mi", f.getLengthConverted() + "/" + f.getHeightConverted() + "/" + entry(3600, 10).getPaceConverted());
    }

    @Test
    public void timeShownAsTheSportAsksAndCaloriesFromTheNewestWeight() {
        OneFitness f = entry(5460, 10); // 1 h 31 min
        // 5460 s is 91 minutes, shown as hours and minutes by default.
        assertEquals("1:31", f.getTimeAsString());
        walk.showSeconds = 1;
        Global.as.saveOneSport(walk);
        assertEquals("1:31:00", f.getTimeAsString());
        walk.showMinutes = 0;
        Global.as.saveOneSport(walk);
        // With only hours shown, 91 minutes gives 2 h and exactly 90 minutes gives 1 h.
        assertEquals("2 h", f.getTimeAsString());
        assertEquals("1 h", entry(5400, 10).getTimeAsString());
        walk.showHours = 0;
        walk.showMinutes = 1;
        walk.showSeconds = 0;
        Global.as.saveOneSport(walk);
        // With only minutes shown, the whole time is given in minutes.
        assertEquals("91 min", f.getTimeAsString());

        f.setCalories(111);
        // With no weight saved, the entered calories are returned unchanged.
        assertEquals(111, f.getCalories(), 0); // no weight yet: as entered
        OneWeight w = Global.aw.createNewOneWeightFromLastOneWeight();
        w.setWeightvalueinKG(80);
        Global.aw.saveOneWeight(w);
        OneFitness hour = entry(3600, 5);
        // At 80 kg the rate is 72 + 6·4 = 96, divided by 15 gives 6.4 kcal a minute, times 60
        // gives 384; intensity 1.5 then gives 576.
        assertEquals(384, hour.getCalories(), 1e-4); // (72 + 6 per 5 kg over 60) / 15 per minute
        hour.setIntensity(1.5);
        assertEquals(576, hour.getCalories(), 1e-4);
    }

    @Test
    public void csvInImperialUnits() {
        OneFitness f = entry(5400, 10);
        f.setDate(Ui.at(2024, 4, 7, 9, 0));
        f.setHeights(100);
        f.setMaxSpeed(12);
        f.setComment("mit\nStöcken");
        Global.af.saveOneFitness(f);
        // The CSV reads its date range from Global, so no screen is needed.
        Global.pDateFilterFrom = Ui.at(2024, 4, 7, 0, 0);
        Global.pDateFilterTo = Ui.at(2024, 4, 7, 23, 59);
        Global.so.pUnits = Constants.IMPERIAL;
        // 10 km is 6.21 mi, 10 km in 1.5 h is 6.67 km/h or 4.14 mi/h, 12 km/h is 7.46 mi/h and 100
        // m is 328 ft; calories are 0 because no weight is saved and none were entered, and the
        // comment's line break becomes a space.
        assertArrayEquals(new String[] {"Datum;Zeit in h:m:s;Kalorien in kcal;Länge in mi;Geschwindigkeit in mi/h;Max. Geschwindigkeit in mi/h;"
                        + "Höhendifferenz in ft;Max. HF;∅ HF;Schritte;Kommentar;",
                DateFormat.getDateInstance(DateFormat.SHORT).format(f.getDateAsDate()) + ";1:30;0;6.21;4.14;7.46;328;0;0;0;mit Stöcken;"},
                Global.af.getDataAsCSV(RuntimeEnvironment.getApplication()).split("\n"));
    }
}

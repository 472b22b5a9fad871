/*
 * Checks Functions' period bounds and the filter that WeightsActivity stores in Global through its
 * filter dialog and its previous and next buttons. The helpers time, days, week, month and year
 * build the expected "from - to" text straight from Calendar. filter renders
 * Global.pDateFilterFrom, pDateFilterTo and the TIMEFILTER kind the same way, so each assertion
 * compares strings. week counts from Monday, matching the week start after StartApp.start that the
 * first test shows.
 */
package com.mivotix.ibody.app.helpers;

import static org.junit.Assert.assertEquals;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Constants.TIMEFILTER;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;
import com.mivotix.ibody.app.Weights.WeightsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The time filter's ranges: period bounds, the filter dialog's choices, previous and next. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    private WeightsActivity list;

    private static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static String days(Calendar first, Calendar last) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Each period runs from the first day at 00:00:00 to the last day at 23:59:59.
        return day.format(first.getTime()) + " 00:00:00 - " + day.format(last.getTime()) + " 23:59:59";
    }

    /** The filter in force, and its kind. */
    private static String filter() {
        // Global.pFilterKind holds an ordinal, mapped back here to the enum name.
        return time(Global.pDateFilterFrom) + " - " + time(Global.pDateFilterTo) + " " + TIMEFILTER.values()[Global.pFilterKind];
    }

    /** The week (Monday to Sunday) of today moved by the given number of weeks. */
    private static String week(int weeks) {
        Calendar monday = Calendar.getInstance();
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, -1);
        monday.add(Calendar.DAY_OF_MONTH, 7 * weeks);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_MONTH, 6);
        return days(monday, sunday);
    }

    private static String month(int months) {
        Calendar first = Calendar.getInstance();
        // Setting the 1st before adding months means no day such as the 31st has to be clamped.
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, months);
        Calendar last = (Calendar) first.clone();
        // getActualMaximum gives 28, 29, 30 or 31 for that month, for example 29 in February 2024.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        return days(first, last);
    }

    private static String year(int years) {
        int y = Calendar.getInstance().get(Calendar.YEAR) + years;
        return y + "-01-01 00:00:00 - " + y + "-12-31 23:59:59";
    }

    @Before
    public void start() {
        StartApp.start();
        list = Robolectric.buildActivity(WeightsActivity.class).setup().get();
    }

    @Test
    public void periodBoundsRunFromTheFirstToTheEndOfTheLastDay() {
        Date wednesday = Ui.at(2024, 3, 13, 0, 0);
        Date sunday = Ui.at(2024, 3, 17, 0, 0);
        // 13 March 2024 is a Wednesday, so a Monday start gives 11 to 17 March.
        assertEquals("2024-03-11 00:00:00", time(Functions.firstDayOfWeek(wednesday))); // weeks start on Monday
        assertEquals("2024-03-17 23:59:59", time(Functions.lastDayOfWeek(wednesday)));
        assertEquals("2024-03-11 00:00:00", time(Functions.firstDayOfWeek(sunday)));
        assertEquals("2024-03-17 23:59:59", time(Functions.lastDayOfWeek(sunday)));
        Global.so.pWeekstartswith = Constants.WEEK_STARTS_SUNDAY;
        // With a Sunday start a Sunday opens its own week, 17 to 23 March.
        assertEquals("2024-03-17 00:00:00", time(Functions.firstDayOfWeek(sunday)));
        assertEquals("2024-03-23 23:59:59", time(Functions.lastDayOfWeek(sunday)));
        assertEquals("2024-03-10 00:00:00", time(Functions.firstDayOfWeek(wednesday)));
        assertEquals("2024-03-16 23:59:59", time(Functions.lastDayOfWeek(wednesday)));

        Date leapDay = Ui.at(2024, 2, 29, 0, 0);
        assertEquals("2024-02-01 00:00:00", time(Functions.firstDayOfMonth(leapDay)));
        assertEquals("2024-02-29 23:59:59", time(Functions.lastDayOfMonth(Ui.at(2024, 2, 10, 0, 0))));
        // 2023 has no 29 February.
        assertEquals("2023-02-28 23:59:59", time(Functions.lastDayOfMonth(Ui.at(2023, 2, 10, 0, 0))));
        assertEquals("2024-01-01 00:00:00", time(Functions.firstDayOfYear(leapDay)));
        assertEquals("2024-12-31 23:59:59", time(Functions.lastDayOfYear(leapDay)));
    }

    @Test
    public void dialogChoicesGiveTheirPeriodOfToday() {
        Ui.filter(list, R.id.rbWoche, R.id.rb_diese_woche);
        assertEquals(week(0) + " THISWEEK", filter());
        Ui.filter(list, R.id.rbWoche, R.id.rb_letzte_woche);
        assertEquals(week(-1) + " LASTWEEK", filter());
        Ui.filter(list, R.id.rbMonat, R.id.rb_dieser_monat);
        assertEquals(month(0) + " THISMONTH", filter());
        Ui.filter(list, R.id.rbMonat, R.id.rb_letzter_monat);
        assertEquals(month(-1) + " LASTMONTH", filter());
        Ui.filter(list, R.id.rbJahr, R.id.rb_dieses_jahr);
        assertEquals(year(0) + " THISYEAR", filter());
        Ui.filter(list, R.id.rbJahr, R.id.rb_letztes_jahr);
        assertEquals(year(-1) + " LASTYEAR", filter());
        Ui.filter(list, R.id.rbAlleTage);
        // All days uses fixed bounds, and the end stays at midnight instead of 23:59:59.
        assertEquals("1900-01-01 00:00:00 - 2100-12-31 00:00:00 NOTIMEFILTER", filter());
        Ui.freeFilter(list, Ui.at(2024, 2, 3, 0, 0), Ui.at(2024, 5, 6, 0, 0));
        // The free range's end day is widened to 23:59:59.
        assertEquals("2024-02-03 00:00:00 - 2024-05-06 23:59:59 FREEFILTER", filter());

        // kept for the next start
        Global.so.restorePreferences();
        // After a reload the start filter matches the free range.
        assertEquals("2024-02-03 00:00:00 - 2024-05-06 23:59:59", time(Global.so.pStartFilterFrom) + " - " + time(Global.so.pStartFilterTo));
        assertEquals(TIMEFILTER.FREEFILTER.ordinal(), Global.so.pFilterKind);
    }

    @Test
    public void previousAndNextMoveTheRangeByItsPeriod() {
        Ui.filter(list, R.id.rbWoche, R.id.rb_diese_woche);
        Ui.click(list, R.id.btnFilterPrev);
        assertEquals(week(-1) + " LASTWEEK", filter());
        Ui.click(list, R.id.btnFilterPrev);
        // A second step back leaves the named periods and becomes FREEWEEK, still a week at a
        // time.
        assertEquals(week(-2) + " FREEWEEK", filter());
        Ui.click(list, R.id.btnFilterNext);
        Ui.click(list, R.id.btnFilterNext);
        Ui.click(list, R.id.btnFilterNext);
        // Three steps forward from week(-2) reach week(1). substring(0, 41) keeps the two
        // 19-character timestamps and the " - " between them, so the kind is not compared.
        assertEquals(week(1), filter().substring(0, 41));

        Ui.filter(list, R.id.rbJahr, R.id.rb_dieses_jahr);
        Ui.click(list, R.id.btnFilterNext);
        // A step forward from THISYEAR gives FREEYEAR, next year.
        assertEquals(year(1) + " FREEYEAR", filter());
        Ui.click(list, R.id.btnFilterPrev);
        Ui.click(list, R.id.btnFilterPrev);
        assertEquals(year(-1), filter().substring(0, 41));

        Ui.freeFilter(list, Ui.at(2024, 2, 3, 0, 0), Ui.at(2024, 5, 6, 0, 0));
        Ui.click(list, R.id.btnFilterPrev);
        Ui.click(list, R.id.btnFilterNext);
        // For a free range, a step back followed by a step forward returns the same bounds and
        // kind.
        assertEquals("2024-02-03 00:00:00 - 2024-05-06 23:59:59 FREEFILTER", filter());
    }
}

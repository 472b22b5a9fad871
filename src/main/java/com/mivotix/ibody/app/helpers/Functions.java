/*
 * Static helpers that compute week, month and year boundaries, drive a date-range filter dialog
 * with previous/next stepping, percent-encode strings, and offer small display utilities. The week
 * helpers read Global.so.pWeekstartswith to choose Sunday or Monday as the first day, and
 * getWHRColor reads Global.so.pGender. The filter dialog and both step buttons read the current
 * range from Global.pFilterKind, Global.pDateFilterFrom and Global.pDateFilterTo, build a new kind
 * and range with the boundary helpers, pass them to saveFilterData, and then call setData followed
 * by setContents on the hosting WeightsActivity, BloodvaluesActivity or FitnessActivity. The step
 * buttons treat the kind as a state, moving between the THIS, LAST and FREE variants of week,
 * month and year as the range passes the current period.
 */
package com.mivotix.ibody.app.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mivotix.ibody.app.Bloodvalues.BloodvaluesActivity;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Constants.TIMEFILTER;
import com.mivotix.ibody.app.Fitness.FitnessActivity;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.Weights.WeightsActivity;
import com.mivotix.ibody.app.helpers.segmented.SegmentedRadioGroup;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static methods and keeps no fields of its own; all shared filter state lives in
 * Global and Global.so.
 */
public class Functions {
    /**
     * Truncates toward zero to a whole number, then drops the ones digit by integer division, so
     * the result is always a multiple of 10.
     */
    public static int round2NullDec(double pNumber){
        int lReturn;
        // Example: 57.9 becomes 57, then 5, then 50; -57.9 becomes -57, then -5, then -50, because
        // both the cast and the integer division truncate toward zero.
        lReturn = ((((int) pNumber) / 10) * 10);
        return lReturn;
    }

    /**
     * Maps a WHR value to a translucent traffic-light colour, using different band limits for
     * Global.so.pGender equal to GENDER_FEMALE and for any other gender value.
     */
    public static int getWHRColor(float pWHR) {
        int lReturn = 0;

        // A zero value returns 0, a fully transparent colour int, so callers can show no tint for
        // a missing value. NaN passes this test but fails every comparison below, so it also
        // returns 0.
        if (pWHR != 0.0f) {
            // Female bands are below 0.8, from 0.8 to 0.85 inclusive, and above 0.85. The else
            // branch handles every other gender value with the limits 0.9 and 1.0.
            if (Global.so.pGender == Constants.GENDER_FEMALE) {
                // Alpha 191 out of 255 makes each colour about 75% opaque. Green, yellow and
                // orange mark the low, middle and high bands.
                if (pWHR < 0.8) lReturn = Color.argb(191, 90, 176, 72);
                else if ((pWHR >= 0.8) && (pWHR <= 0.85)) lReturn = Color.argb(191, 255, 255, 135);
                else if (pWHR > 0.85) lReturn = Color.argb(191, 255, 185, 135);
            } else {
                if (pWHR < 0.9) lReturn = Color.argb(191, 90, 176, 72);
                else if ((pWHR >= 0.9) && (pWHR <= 1.0)) lReturn = Color.argb(191, 255, 255, 135);
                else if (pWHR > 1.0) lReturn = Color.argb(191, 255, 185, 135);
            }
        }

        return lReturn;
    }

    /**
     * Returns the start of the week that contains datum, taking Sunday or Monday as the first day
     * depending on the setting.
     */
    public static Date firstDayOfWeek(Date datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        // Only AM_PM, minute and second are reset here. The 12-hour HOUR field and the
        // milliseconds carry over from datum, and every caller in this class passes a date at
        // midnight.
        c.set(Calendar.AM_PM, Calendar.AM);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        // Sunday is the default. Only the WEEK_STARTS_MONDAY setting changes the target day.
        int lDayofWeek = Calendar.SUNDAY;
        if (Global.so.pWeekstartswith == Constants.WEEK_STARTS_MONDAY) lDayofWeek = Calendar.MONDAY;

        // Steps back one day at a time, at most six times. Example with a Monday start: a Thursday
        // goes back three days to Monday, and a Sunday goes back six days to the Monday before it.
        // If datum already falls on the target day, the loop does not run.
        while (c.get(Calendar.DAY_OF_WEEK) != lDayofWeek) {
            c.add(Calendar.DAY_OF_WEEK, -1);
        }

        return c.getTime();
    }

    /**
     * Returns the week's last day at 23:59:59, which is Saturday for a Sunday start and Sunday for
     * a Monday start.
     */
    public static Date lastDayOfWeek(Date datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        // HOUR 11 together with PM gives 23 on the 24-hour clock, so with minute and second at 59
        // the result is the last second of that day.
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.AM_PM, Calendar.PM);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        int lDayofWeek = Calendar.SATURDAY;
        if (Global.so.pWeekstartswith == Constants.WEEK_STARTS_MONDAY) c.add(Calendar.DAY_OF_WEEK, -1);   // a Sunday ends its own week

        // Walks forward to the Saturday on or after the (possibly shifted) date. With a Sunday
        // start, a Sunday input moves six days ahead and a Saturday input stays as it is.
        while (c.get(Calendar.DAY_OF_WEEK) != lDayofWeek) {
            c.add(Calendar.DAY_OF_WEEK, 1);
        }

        // For a Monday start, the Saturday is moved on to the following Sunday. Trace: a Wednesday
        // goes back to Tuesday, forward to Saturday and then to Sunday. A Sunday goes back to
        // Saturday, the loop does not run, and the result is the same Sunday. Together with the
        // earlier step back, this keeps every Sunday in the week that ends on it.
        if (Global.so.pWeekstartswith == Constants.WEEK_STARTS_MONDAY)
            c.add(Calendar.DAY_OF_WEEK, 1);

        return c.getTime();
    }

    /**
     * Moves datum to day 1 of its own month at the start of the day. As in firstDayOfWeek, the
     * HOUR field is left unchanged.
     */
    public static Date firstDayOfMonth(Date datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.AM_PM, Calendar.AM);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }
    
    /**
     * Like firstDayOfMonth, but it also replaces the month and year. pMonth uses Calendar's
     * zero-based numbering, so 0 is January and 11 is December.
     */
    public static Date firstDayOfMonthForMonthAndYear(Date datum, short pMonth, int pYear) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        // Day 1 exists in every month, so setting it leaves no day number that overflows when
        // pMonth names a shorter month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, pMonth);
        c.set(Calendar.YEAR, pYear);
        c.set(Calendar.AM_PM, Calendar.AM);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }

    /**
     * Moves datum to the last day of its own month at 23:59:59. The day of month passed in does
     * not matter, as long as it lies in the intended month.
     */
    public static Date lastDayOfMonth(Date datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        // getActualMaximum uses datum's month and year, so February gives 29 in a leap year and 28
        // otherwise, and April gives 30.
        int lLastDayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, lLastDayOfMonth);
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.AM_PM, Calendar.PM);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        return c.getTime();
    }

    /**
     * Moves datum to day 1 of its own year, resetting AM_PM, minute and second in the same way as
     * the other start helpers.
     */
    public static Date firstDayOfYear(Date datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        c.set(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.AM_PM, Calendar.AM);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }

    /**
     * Returns the last day of datum's year at 23:59:59 by going to the next year's first day and
     * stepping back one day.
     */
    public static Date lastDayOfYear(Date datum){
        Calendar c = Calendar.getInstance();
        c.setTime(datum);

        // Trace: any date in a year moves one year ahead; a 29 February is clamped to 28 February.
        // Setting day-of-year 1 then gives 1 January of the next year, and subtracting one day
        // gives 31 December of datum's year.
        c.add(Calendar.YEAR, 1);
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR, 11);
        c.set(Calendar.AM_PM, Calendar.PM);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        return c.getTime();
    }

    /**
     * The single place where a filter choice is stored. The dialog and the step buttons call it
     * before refreshing the activity, because setData is expected to read the new range from
     * Global.
     */
    private static void saveFilterData(int pFilterKind, Date pDateFilterFrom, Date pDateFilterTo) {
        // These in-memory fields are what the dialog and the step buttons read back on their next
        // use.
        Global.pFilterKind = pFilterKind;
        Global.pDateFilterFrom = pDateFilterFrom;
        Global.pDateFilterTo = pDateFilterTo;

        // Mirrors the kind and both dates into Global.so fields and passes each to its write
        // method under the keys pFilterKind, pStartFilterFrom and pStartFilterTo.
        Global.so.pFilterKind = pFilterKind;
        Global.so.writeInteger2Pref("pFilterKind", Global.so.pFilterKind);

        Global.so.pStartFilterFrom = Global.pDateFilterFrom;
        Global.so.writeDate2Pref("pStartFilterFrom", Global.so.pStartFilterFrom);
        Global.so.pStartFilterTo = Global.pDateFilterTo;
        Global.so.writeDate2Pref("pStartFilterTo", Global.so.pStartFilterTo);
    }

    /**
     * Attaches a click handler to buttonFilter that opens the filter dialog. wa must be one of the
     * three activities checked in the OK handler, or the data is saved without a refresh.
     */
    public static void setButtonFilterLogic(ImageButton buttonFilter, Context context, Activity wa) {

        final ImageButton fButtonFilter = buttonFilter;
        final Context fContext = context;
        final Activity faActivity = wa;

        fButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(fContext);
                // The layout is inflated again on every click, so each dialog starts with fresh
                // widgets and is populated from the current Global values.
                final View filterView = factory.inflate(R.layout.filter, null);

                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(fContext);
                alertDialog.setView(filterView);

                RadioGroup rgFilter;
                RadioButton rbAlleTage, rbWoche, rbMonat, rbJahr, rbFrei;
                RadioButton rbDieseWoche, rbLetzteWoche, rbDieserMonat, rbLetzterMonat, rbDiesesJahr, rbLetztesJahr;
                RadioButton rbVonDatum, rbBisDatum;

                SegmentedRadioGroup srgWoche, srgMonat, srgJahr, srgFrei;

                DatePicker dpFilterVon, dpFilterBis;

                rgFilter = (RadioGroup) filterView.findViewById(R.id.rgFilter);
                rbAlleTage = (RadioButton) filterView.findViewById(R.id.rbAlleTage);

                rbWoche = (RadioButton) filterView.findViewById(R.id.rbWoche);
                rbDieseWoche = (RadioButton) filterView.findViewById(R.id.rb_diese_woche);
                rbLetzteWoche = (RadioButton) filterView.findViewById(R.id.rb_letzte_woche);

                rbMonat = (RadioButton) filterView.findViewById(R.id.rbMonat);
                rbDieserMonat = (RadioButton) filterView.findViewById(R.id.rb_dieser_monat);
                rbLetzterMonat = (RadioButton) filterView.findViewById(R.id.rb_letzter_monat);

                rbJahr = (RadioButton) filterView.findViewById(R.id.rbJahr);
                rbDiesesJahr = (RadioButton) filterView.findViewById(R.id.rb_dieses_jahr);
                rbLetztesJahr = (RadioButton) filterView.findViewById(R.id.rb_letztes_jahr);

                rbFrei = (RadioButton) filterView.findViewById(R.id.rbFrei);
                rbVonDatum = (RadioButton) filterView.findViewById(R.id.rb_von_datum);
                rbBisDatum = (RadioButton) filterView.findViewById(R.id.rb_bis_datum);

                srgWoche = (SegmentedRadioGroup) filterView.findViewById(R.id.srgWoche);
                srgMonat = (SegmentedRadioGroup) filterView.findViewById(R.id.srgMonat);
                srgJahr = (SegmentedRadioGroup) filterView.findViewById(R.id.srgJahr);
                srgFrei = (SegmentedRadioGroup) filterView.findViewById(R.id.srgFrei);

                dpFilterVon = (DatePicker) filterView.findViewById(R.id.dpFilterVon);
                dpFilterBis = (DatePicker) filterView.findViewById(R.id.dpFilterBis);

                // Every sub-control starts hidden. The matching group is then shown explicitly
                // below, because the listeners that handle visibility are attached only after the
                // initial selection is made.
                dpFilterVon.setVisibility(View.INVISIBLE);
                dpFilterBis.setVisibility(View.INVISIBLE);

                srgWoche.setVisibility(View.INVISIBLE);
                srgMonat.setVisibility(View.INVISIBLE);
                srgJahr.setVisibility(View.INVISIBLE);
                srgFrei.setVisibility(View.INVISIBLE);

                // The "this period" options are the defaults inside each segment group, and the
                // LAST cases below override them.
                rbDieseWoche.setChecked(true);
                rbDieserMonat.setChecked(true);
                rbDiesesJahr.setChecked(true);

                // Calendar.MONTH and DatePicker.updateDate both count months from 0, so the value
                // passes through without an offset.
                Calendar c = Calendar.getInstance();
                int lYear, lMonth, lDay;
                c.setTime(Global.pDateFilterFrom);
                lYear = c.get(Calendar.YEAR);
                lMonth = c.get(Calendar.MONTH);
                lDay = c.get(Calendar.DAY_OF_MONTH);
                dpFilterVon.updateDate(lYear, lMonth, lDay);

                c.setTime(Global.pDateFilterTo);
                lYear = c.get(Calendar.YEAR);
                lMonth = c.get(Calendar.MONTH);
                lDay = c.get(Calendar.DAY_OF_MONTH);
                dpFilterBis.updateDate(lYear, lMonth, lDay);

                // rbFrei is checked first as the fallback choice. The checks below then select the
                // button that matches Global.pFilterKind. Kinds matched by no check, such as
                // FREEWEEK, FREEMONTH and FREEYEAR, leave the fallback selected with every
                // sub-control hidden.
                rbFrei.setChecked(true);

                if (Global.pFilterKind == TIMEFILTER.NOTIMEFILTER.ordinal()) rbAlleTage.setChecked(true);
                if (Global.pFilterKind == TIMEFILTER.THISWEEK.ordinal() || Global.pFilterKind == TIMEFILTER.LASTWEEK.ordinal()) {
                    rbWoche.setChecked(true);
                    srgWoche.setVisibility(View.VISIBLE);
                    if (Global.pFilterKind == TIMEFILTER.LASTWEEK.ordinal()) rbLetzteWoche.setChecked(true);
                }
                if (Global.pFilterKind == TIMEFILTER.THISMONTH.ordinal() || Global.pFilterKind == TIMEFILTER.LASTMONTH.ordinal()) {
                    rbMonat.setChecked(true);
                    srgMonat.setVisibility(View.VISIBLE);
                    if (Global.pFilterKind == TIMEFILTER.LASTMONTH.ordinal()) rbLetzterMonat.setChecked(true);
                }
                if (Global.pFilterKind == TIMEFILTER.THISYEAR.ordinal() || Global.pFilterKind == TIMEFILTER.LASTYEAR.ordinal()) {
                    rbJahr.setChecked(true);
                    srgJahr.setVisibility(View.VISIBLE);
                    if (Global.pFilterKind == TIMEFILTER.LASTYEAR.ordinal()) rbLetztesJahr.setChecked(true);
                }
                if (Global.pFilterKind == TIMEFILTER.FREEFILTER.ordinal()) {
                    dpFilterVon.setVisibility(View.VISIBLE);
                    srgFrei.setVisibility(View.VISIBLE);
                }
                // This is checked before the srgFrei listener exists, so no callback fires. That
                // is why dpFilterVon is made visible directly in the FREEFILTER branch above.
                rbVonDatum.setChecked(true);

                final SegmentedRadioGroup fsrgWoche = srgWoche;
                final SegmentedRadioGroup fsrgMonat = srgMonat;
                final SegmentedRadioGroup fsrgJahr = srgJahr;
                final SegmentedRadioGroup fsrgFrei = srgFrei;
                final DatePicker fdpFilterVon = dpFilterVon;
                final DatePicker fdpFilterBis = dpFilterBis;

                // Switches the single visible picker between the from and to dates. Each switch
                // reloads that picker from the stored Global date before showing it.
                srgFrei.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                fdpFilterVon.setVisibility(View.INVISIBLE);
                                fdpFilterBis.setVisibility(View.INVISIBLE);

                                Calendar c = Calendar.getInstance();
                                int lYear, lMonth, lDay;
                                if (checkedId == R.id.rb_von_datum) {
                                    c.setTime(Global.pDateFilterFrom);
                                    lYear = c.get(Calendar.YEAR);
                                    lMonth = c.get(Calendar.MONTH);
                                    lDay = c.get(Calendar.DAY_OF_MONTH);
                                    fdpFilterVon.updateDate(lYear, lMonth, lDay);
                                    fdpFilterVon.setVisibility(View.VISIBLE);
                                } else if (checkedId == R.id.rb_bis_datum) {
                                    c.setTime(Global.pDateFilterTo);
                                    lYear = c.get(Calendar.YEAR);
                                    lMonth = c.get(Calendar.MONTH);
                                    lDay = c.get(Calendar.DAY_OF_MONTH);
                                    fdpFilterBis.updateDate(lYear, lMonth, lDay);
                                    fdpFilterBis.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

                // Labels the free-range option with the stored range as two short dates on
                // separate lines, for example "from -" followed by "to".
                rbFrei.setText(String.format("%s -%n%s", DateFormat.getDateInstance(DateFormat.SHORT).format(Global.pDateFilterFrom.getTime()),
                                                         DateFormat.getDateInstance(DateFormat.SHORT).format(Global.pDateFilterTo.getTime())));
                // Registered after the initial selection, so it reacts only to user changes. It
                // hides everything and then shows the controls for the chosen period type.
                rgFilter.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup rgFilter, int id) {
                                fsrgWoche.setVisibility(View.INVISIBLE);
                                fsrgMonat.setVisibility(View.INVISIBLE);
                                fsrgJahr.setVisibility(View.INVISIBLE);
                                fsrgFrei.setVisibility(View.INVISIBLE);
                                fdpFilterVon.setVisibility(View.INVISIBLE);
                                fdpFilterBis.setVisibility(View.INVISIBLE);

                                // The free-range option shows its segment group and the from
                                // picker. rbAlleTage matches no branch, so everything stays
                                // hidden.
                                if (id == R.id.rbWoche) fsrgWoche.setVisibility(View.VISIBLE);
                                else if (id == R.id.rbMonat) fsrgMonat.setVisibility(View.VISIBLE);
                                else if (id == R.id.rbJahr) fsrgJahr.setVisibility(View.VISIBLE);
                                else if (id == R.id.rbFrei) {
                                    fsrgFrei.setVisibility(View.VISIBLE);
                                    fdpFilterVon.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

                // Not cancelable, so the dialog closes only through OK or Cancel. OK turns the
                // checked options into a kind and range and then refreshes the activity.
                alertDialog.setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Calendar c;
                                int lThisYear, lThisMonth, lToday;

                                // Today's year, month and day are used to build midnight dates
                                // through the deprecated Date constructor, which takes the year
                                // minus 1900 and a zero-based month.
                                c = Calendar.getInstance();
                                lThisYear = c.get(Calendar.YEAR);
                                lThisMonth = c.get(Calendar.MONTH);
                                lToday = c.get(Calendar.DAY_OF_MONTH);

                                // The top-level options are tested with separate ifs. The last one
                                // that is checked and saved decides the stored filter.
                                if (rbAlleTage.isChecked()) {
                                    Global.pFilterKind = TIMEFILTER.NOTIMEFILTER.ordinal();
                                    // The range runs from the first day of year offset 0 to the
                                    // last day of year offset 200 in the Date constructor, which
                                    // covers two centuries starting at 1900.
                                    saveFilterData(TIMEFILTER.NOTIMEFILTER.ordinal(), new Date(0, 0, 1), new Date(200, 11, 31));
                                }
                                if (rbWoche.isChecked()) {
                                    if (rbDieseWoche.isChecked()) {
                                        // Both boundaries come from today at midnight: the start
                                        // of the week from firstDayOfWeek and its 23:59:59 end
                                        // from lastDayOfWeek.
                                        saveFilterData(TIMEFILTER.THISWEEK.ordinal(), Functions.firstDayOfWeek(new Date(lThisYear - 1900, lThisMonth, lToday)), Functions.lastDayOfWeek(new Date(lThisYear - 1900, lThisMonth, lToday)));
                                    } else {
                                        // Last week is built from the date seven days before
                                        // today, which lies inside the previous week whatever
                                        // weekday today is.
                                        c.add(Calendar.DAY_OF_MONTH, -7);
                                        saveFilterData(TIMEFILTER.LASTWEEK.ordinal(), Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR)-1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR)-1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                                    }
                                }
                                if (rbMonat.isChecked()) {
                                    if (rbDieserMonat.isChecked()) {
                                        // The start is day 1 at midnight. daysInCurrentMonth only
                                        // needs to place the end date inside this month, and
                                        // lastDayOfMonth then moves it to 23:59:59.
                                        Global.pFilterKind = TIMEFILTER.THISMONTH.ordinal();
                                        Calendar calendar = Calendar.getInstance();
                                        int daysInCurrentMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                        // The end date is the end of the month's last day, e.g. 31 March 23:59:59.
                                        saveFilterData(TIMEFILTER.THISMONTH.ordinal(), new Date(lThisYear - 1900, lThisMonth, 1), Functions.lastDayOfMonth(new Date(lThisYear - 1900, lThisMonth, daysInCurrentMonth)));
                                    } else {
                                        // Going back one month also handles the year: in January,
                                        // add gives December, so lastMonth is 11 and lastYear is
                                        // one less than the current year.
                                        Global.pFilterKind = TIMEFILTER.LASTMONTH.ordinal();
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.add(Calendar.MONTH, -1);
                                        int lastMonth = calendar.get(Calendar.MONTH);
                                        int lastYear = calendar.get(Calendar.YEAR);
                                        // Despite the name, this is the length of the previous
                                        // month, because calendar has already been moved back.
                                        int daysInCurrentMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                        saveFilterData(TIMEFILTER.LASTMONTH.ordinal(), new Date(lastYear - 1900, lastMonth, 1), Functions.lastDayOfMonth(new Date(lastYear - 1900, lastMonth, daysInCurrentMonth)));
                                    }
                                }
                                if (rbJahr.isChecked()) {
                                    if (rbDiesesJahr.isChecked()) {
                                        // Runs from 1 January at midnight to 31 December at
                                        // 23:59:59 of the current year, or of the year before for
                                        // the other option.
                                        Global.pFilterKind = TIMEFILTER.THISYEAR.ordinal();
                                        saveFilterData(TIMEFILTER.THISYEAR.ordinal(), new Date(lThisYear - 1900, 0, 1), Functions.lastDayOfYear(new Date(lThisYear - 1900, 11, 31)));
                                    } else {
                                        Global.pFilterKind = TIMEFILTER.LASTYEAR.ordinal();
                                        saveFilterData(TIMEFILTER.LASTYEAR.ordinal(), new Date(lThisYear - 1 - 1900, 0, 1), Functions.lastDayOfYear(new Date(lThisYear - 1 - 1900, 11, 31)));
                                    }
                                }
                                // The from date is the picker's day at midnight, and the to date
                                // is the other picker's day at 23:59:59, so the whole end day is
                                // included. DatePicker.getMonth is zero-based, as the Date
                                // constructor expects.
                                if (rbFrei.isChecked()) {
                                    Global.pFilterKind = TIMEFILTER.FREEFILTER.ordinal();
                                    saveFilterData(TIMEFILTER.FREEFILTER.ordinal(), new Date(fdpFilterVon.getYear() - 1900, fdpFilterVon.getMonth(), fdpFilterVon.getDayOfMonth()), new Date(fdpFilterBis.getYear() - 1900, fdpFilterBis.getMonth(), fdpFilterBis.getDayOfMonth(), 23, 59, 59));
                                }

                                // The comparison is on the exact class, so a subclass or any other
                                // Activity saves the filter but gets no reload. setData runs
                                // before setContents on each matched activity.
                                if (faActivity.getClass() == WeightsActivity.class) {
                                    ((WeightsActivity) faActivity).setData();
                                    ((WeightsActivity) faActivity).setContents();
                                } else if (faActivity.getClass() == BloodvaluesActivity.class) {
                                    ((BloodvaluesActivity) faActivity).setData();
                                    ((BloodvaluesActivity) faActivity).setContents();
                                } else if (faActivity.getClass() == FitnessActivity.class) {
                                    ((FitnessActivity) faActivity).setData();
                                    ((FitnessActivity) faActivity).setContents();
                                }
                            }
                        })

                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closes the dialog without saving, so Global and the stored
                                // filter stay unchanged.
                                dialog.cancel();
                            }
                        });

                android.app.AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    /**
     * Attaches a handler that moves the current range back by one period and reclassifies its
     * kind. The FREEFILTER and NOTIMEFILTER ranges are not moved.
     */
    public static void setButtonFilterPrevLogic(Button buttonFilterPrev, Context context, Activity wa) {

        final Button fButtonFilterPrev = buttonFilterPrev;
        final Activity faActivity = wa;

        fButtonFilterPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken once per click to decide whether the moved range has landed in the current
                // or the previous period.
                Calendar cToday = Calendar.getInstance();

                Calendar c = Calendar.getInstance();
                // The step starts from the stored start date. For the week, month and year kinds
                // this is the first day of the period, so the shifted date stays on a period
                // start.
                c.setTime(Global.pDateFilterFrom);

                // Moving back from this week always lands on last week.
                if (Global.pFilterKind == TIMEFILTER.THISWEEK.ordinal()) {
                    c.add(Calendar.DAY_OF_MONTH, -7);
                    saveFilterData(TIMEFILTER.LASTWEEK.ordinal(), Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.LASTWEEK.ordinal()) {
                    // Two weeks back is neither this week nor last week, so it becomes FREEWEEK.
                    c.add(Calendar.DAY_OF_MONTH, -7);
                    saveFilterData(TIMEFILTER.FREEWEEK.ordinal(), Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.FREEWEEK.ordinal()) {
                    // A free week can come after the current week once Next has moved past it, so
                    // the new start has to be classified again.
                    c.add(Calendar.DAY_OF_MONTH, -7);
                    // The shifted start counts as this week when it lies on or after the current
                    // week's first day and strictly before its last day.
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISWEEK.ordinal() : TIMEFILTER.FREEWEEK.ordinal();
                    // A start that falls inside last week's range replaces the earlier result with
                    // LASTWEEK. Otherwise the THISWEEK or FREEWEEK result stands. Example: a free
                    // week two weeks back, moved back once more, stays FREEWEEK.
                    Calendar cLastWeek = Calendar.getInstance();
                    cLastWeek.add(Calendar.DAY_OF_MONTH, -7);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfWeek(new Date(cLastWeek.get(Calendar.YEAR) - 1900, cLastWeek.get(Calendar.MONTH), cLastWeek.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfWeek(new Date(cLastWeek.get(Calendar.YEAR) - 1900, cLastWeek.get(Calendar.MONTH), cLastWeek.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTWEEK.ordinal() : lFilterKind;
                    // The range is rebuilt from the moved start date, so a start that was not at
                    // the beginning of a week is still snapped to whole-week boundaries.
                    saveFilterData(lFilterKind, Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));


                } else if (Global.pFilterKind == TIMEFILTER.FREEMONTH.ordinal()) {
                    // Goes back one month, then checks the new start against this month and, after
                    // cToday is moved back, against last month.
                    c.add(Calendar.MONTH, -1);
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISMONTH.ordinal() : TIMEFILTER.FREEMONTH.ordinal();
                    // This must run after the THISMONTH test, because that test needs the
                    // unshifted date. The mutated cToday then stands for last month in the next
                    // test.
                    cToday.add(Calendar.MONTH, -1);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTMONTH.ordinal() : lFilterKind;
                    saveFilterData(lFilterKind, Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.LASTMONTH.ordinal()) {
                    // Moving back from last month reaches a month that is two months ago, so the
                    // kind becomes FREEMONTH.
                    c.add(Calendar.MONTH, -1);
                    saveFilterData(TIMEFILTER.FREEMONTH.ordinal(), Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.THISMONTH.ordinal()) {
                    // Moving back from this month always lands on LASTMONTH.
                    c.add(Calendar.MONTH, -1);
                    saveFilterData(TIMEFILTER.LASTMONTH.ordinal(), Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.FREEYEAR.ordinal()) {
                    // The year version of the reclassification: the new start is tested against
                    // this year, then against last year after cToday is moved back one year.
                    c.add(Calendar.YEAR, -1);
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISYEAR.ordinal() : TIMEFILTER.FREEYEAR.ordinal();
                    cToday.add(Calendar.YEAR, -1);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTYEAR.ordinal() : lFilterKind;
                    saveFilterData(lFilterKind, Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.LASTYEAR.ordinal()) {
                    // Two years back is labelled FREEYEAR.
                    c.add(Calendar.YEAR, -1);
                    saveFilterData(TIMEFILTER.FREEYEAR.ordinal(), Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.THISYEAR.ordinal()) {
                    // Moving back from this year gives LASTYEAR.
                    c.add(Calendar.YEAR, -1);
                    saveFilterData(TIMEFILTER.LASTYEAR.ordinal(), Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));


                } else if (Global.pFilterKind == TIMEFILTER.FREEFILTER.ordinal()) {
                    // A free range has no period length to step by, so it is left as it is.
                    // NOTIMEFILTER matches no branch at all.
                    Global.pFilterKind = TIMEFILTER.FREEFILTER.ordinal();
                }

                // The activity is refreshed even when the kind was not moved.
                if (faActivity.getClass() == WeightsActivity.class) {
                    ((WeightsActivity) faActivity).setData();
                    ((WeightsActivity) faActivity).setContents();
                } else if (faActivity.getClass() == BloodvaluesActivity.class) {
                    ((BloodvaluesActivity) faActivity).setData();
                    ((BloodvaluesActivity) faActivity).setContents();
                } else if (faActivity.getClass() == FitnessActivity.class) {
                    ((FitnessActivity) faActivity).setData();
                    ((FitnessActivity) faActivity).setContents();
                }
            }
        });

    }

    /**
     * The mirror of setButtonFilterPrevLogic: it moves the range forward by one period and applies
     * the same THIS/LAST/FREE reclassification.
     */
    public static void setButtonFilterNextLogic(Button buttonFilterNext, Context context, Activity wa) {

        final Button fButtonFilterNext = buttonFilterNext;
        final Activity faActivity = wa;

        fButtonFilterNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // As with Prev, stepping starts from the stored start date so that the result
                // stays on a period boundary.
                Calendar c = Calendar.getInstance();
                c.setTime(Global.pDateFilterFrom);

                Calendar cToday = Calendar.getInstance();

                // Example: a free week two weeks back, moved forward, lands in last week's range
                // and becomes LASTWEEK. A free week that comes after the current week stays
                // FREEWEEK.
                if (Global.pFilterKind == TIMEFILTER.FREEWEEK.ordinal()) {
                    c.add(Calendar.DAY_OF_MONTH, 7);
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISWEEK.ordinal() : TIMEFILTER.FREEWEEK.ordinal();
                    // cToday is moved back seven days only after the THISWEEK test, so that test
                    // still uses today.
                    cToday.add(Calendar.DAY_OF_MONTH, -7);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfWeek(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTWEEK.ordinal() : lFilterKind;
                    saveFilterData(lFilterKind, Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.LASTWEEK.ordinal()) {
                    // Forward from last week always lands on this week.
                    c.add(Calendar.DAY_OF_MONTH, 7);
                    saveFilterData(TIMEFILTER.THISWEEK.ordinal(), Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.THISWEEK.ordinal()) {
                    // The week after the current one has no label of its own, so it becomes
                    // FREEWEEK.
                    c.add(Calendar.DAY_OF_MONTH, 7);
                    saveFilterData(TIMEFILTER.FREEWEEK.ordinal(), Functions.firstDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfWeek(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.FREEMONTH.ordinal()) {
                    // Forward one month, then tested against this month and, after cToday is moved
                    // back, against last month.
                    c.add(Calendar.MONTH, 1);
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISMONTH.ordinal() : TIMEFILTER.FREEMONTH.ordinal();
                    // The order matters, because the THISMONTH test above needs the unshifted
                    // today.
                    cToday.add(Calendar.MONTH, -1);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfMonth(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTMONTH.ordinal() : lFilterKind;
                    saveFilterData(lFilterKind, Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.LASTMONTH.ordinal()) {
                    // Forward from last month gives THISMONTH.
                    c.add(Calendar.MONTH, 1);
                    saveFilterData(TIMEFILTER.THISMONTH.ordinal(), Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.THISMONTH.ordinal()) {
                    // Next month is marked FREEMONTH. A later Prev from there reclassifies it back
                    // to THISMONTH.
                    c.add(Calendar.MONTH, 1);
                    saveFilterData(TIMEFILTER.FREEMONTH.ordinal(), Functions.firstDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfMonth(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                } else if (Global.pFilterKind == TIMEFILTER.FREEYEAR.ordinal()) {
                    // Forward one year, then tested against this year and then against last year.
                    c.add(Calendar.YEAR, 1);
                    int lFilterKind = (!c.getTime().before(Functions.firstDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.THISYEAR.ordinal() : TIMEFILTER.FREEYEAR.ordinal();
                    // The move comes after the THISYEAR test for the same reason as in the month
                    // branch.
                    cToday.add(Calendar.YEAR, -1);
                    lFilterKind = (!c.getTime().before(Functions.firstDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH)))) && c.getTime().before(Functions.lastDayOfYear(new Date(cToday.get(Calendar.YEAR) - 1900, cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH))))) ? TIMEFILTER.LASTYEAR.ordinal() : lFilterKind;
                    saveFilterData(lFilterKind, Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));


                } else if (Global.pFilterKind == TIMEFILTER.LASTYEAR.ordinal()) {
                    // Forward from last year gives THISYEAR.
                    c.add(Calendar.YEAR, 1);
                    saveFilterData(TIMEFILTER.THISYEAR.ordinal(), Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.THISYEAR.ordinal()) {
                    // The year after the current one becomes FREEYEAR.
                    c.add(Calendar.YEAR, 1);
                    saveFilterData(TIMEFILTER.FREEYEAR.ordinal(), Functions.firstDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))), Functions.lastDayOfYear(new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));
                } else if (Global.pFilterKind == TIMEFILTER.FREEFILTER.ordinal()) {
                    // A free range is left unchanged, as in Prev.
                    Global.pFilterKind = TIMEFILTER.FREEFILTER.ordinal();
                }

                // The same exact-class refresh as in the dialog's OK handler.
                if (faActivity.getClass() == WeightsActivity.class) {
                    ((WeightsActivity) faActivity).setData();
                    ((WeightsActivity) faActivity).setContents();
                } else if (faActivity.getClass() == BloodvaluesActivity.class) {
                    ((BloodvaluesActivity) faActivity).setData();
                    ((BloodvaluesActivity) faActivity).setContents();
                } else if (faActivity.getClass() == FitnessActivity.class) {
                    ((FitnessActivity) faActivity).setData();
                    ((FitnessActivity) faActivity).setContents();
                }

            }
        });

    }

    /**
     * This function iterates over the passed in string, checks if a character requires escaping,
     * and if so escapes the unicode value of that character into a hex value.
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String s, String charsetName) throws java.io.UnsupportedEncodingException {
        // Encodes the text to bytes first, so one non-ASCII character can produce several escapes.
        // In UTF-8, "ü" becomes %C3%BC.
        byte [] bytes = s.getBytes(charsetName);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // Java bytes are signed, so adding 256 maps negative values into 0 to 255 before the
            // checks and the hex output.
            int b = (bytes[i] < 0) ? (int)bytes[i] + 256 : (int)bytes[i];
            // Keeps only printable ASCII from 0x21 to 0x7E, minus the quote, percent, angle
            // brackets, square and curly brackets, backslash, caret, backtick and vertical bar.
            // Characters such as /, ?, &, = and + pass through unchanged.
            if (b > 0x20 && b < 0x7f && b != 0x22 &&
                    b != 0x25 && b != 0x3c && b != 0x3e &&
                    b != 0x20 && b != 0x5b && b != 0x5c &&
                    b != 0x5d && b != 0x5e && b != 0x60 &&
                    b != 0x7b && b != 0x7c && b != 0x7d) {
                sb.append((char)b);
            } else {
                // %% writes a literal percent sign and %02X writes two uppercase hex digits, so a
                // space becomes %20 and byte 0xC3 becomes %C3.
                String hex = String.format("%%%02X", b);
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * The UTF-8 version of the method above. Every Java platform must support UTF-8, so the
     * checked exception is turned into an unchecked one.
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String s) {
        try {
            return stringByAddingPercentEscapesUsingEncoding(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException uee) {
            throw new RuntimeException("Java platforms are required to support UTF-8");
        }
    }
    
    /**
     * Formats the day and month in the default time zone and compares them, so any year matches
     * and the time of day is ignored.
     */
    public static boolean isDateFirstDayOfYear(Date pDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
		String s = sdf.format(pDate);
		
		return s.startsWith("01.01");
	}
    
    /**
     * The same check as isDateFirstDayOfYear, for the last day of December.
     */
    public static boolean isDateLastDayOfYear(Date pDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
		String s = sdf.format(pDate);
		
		return s.startsWith("31.12");
	}
    /**
     * Returns the month from 1 to 12, unlike the zero-based Calendar.MONTH used elsewhere in this
     * class.
     */
    public static int getMonthFromDate(Date pDate) {
    	SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.getDefault());
    	String s = sdf.format(pDate);
    	
    	return Integer.parseInt(s);
	}
    /**
     * The "yy" pattern keeps only the last two digits, so the result lies between 0 and 99, and a
     * year ending in 07 returns 7.
     */
    public static int getYearFromDate(Date pDate) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.getDefault());
    	String s = sdf.format(pDate);
    	
    	return Integer.parseInt(s);
	}
    
    /**
     * Converts a dp value to pixels using the display density: 10 dp at density 2.0 gives 20.0.
     */
    public static float getFloatInDP(float pDP, Resources pResources) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDP, pResources.getDisplayMetrics());
	}

    /**
     * Returns the display's width in pixels, choosing the API that is available on the running
     * platform version.
     */
    public static int getScreenWidth(Context context) {
		int lWidth;
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Display.getSize exists from API 13, the level after HONEYCOMB_MR1. Older versions fall
		// back to getWidth.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
	        Point size = new Point();
	        display.getSize(size);
	        lWidth = size.x;
	    } else {
	        lWidth = display.getWidth();  // deprecated
	    }

		return lWidth;
	}        
    
    /**
     * Shows a modal message with one OK button and returns at once, without waiting for the user.
     */
    public static void alert(Context context, String pMessage) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		// The dialog is not cancelable, so only the OK button, which dismisses it, closes it.
		alert.setCancelable(false);
		alert.setMessage(pMessage);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.show();
	}
}

package com.mivotix.ibody.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: the taps a user makes on the list and edit screens, their dialogs and the mail chooser. */
public final class Ui {

    /** A local date and time; month counts from 1. */
    public static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    /** Now moved by the given number of months (negative: back). */
    public static Date monthsFromNow(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The edit screen's row whose caption is the given text. */
    public static View row(Activity edit, String caption) {
        ViewGroup rows = edit.findViewById(R.id.we_base_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof Button && ((Button) rows.getChildAt(i)).getText().toString().startsWith(caption + "\n")) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + caption);
    }

    /** The second line of a row: its value. */
    public static String value(Activity edit, String caption) {
        return ((Button) row(edit, caption)).getText().toString().split("\n")[1].replace('\u00a0', ' ').trim();
    }

    /** Taps a row and turns its number dialog to the value (whole and tenths wheel). */
    public static void number(Activity edit, String caption, double value) {
        row(edit, caption).performClick();
        AlertDialog d = dialog();
        ((NumberPicker) d.findViewById(R.id.npNumber)).setValue((int) value);
        ((NumberPicker) d.findViewById(R.id.npDigit)).setValue((int) Math.round(value * 10) % 10);
        ok(d);
    }

    public static void comment(Activity edit, String text) {
        row(edit, edit.getString(R.string.Kommentar)).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.tv_alert_text_input)).setText(text);
        ok(d);
    }

    /** Taps the date row and sets day and time in its picker dialog. */
    public static void date(Activity edit, Date when) {
        row(edit, edit.getString(R.string.Datum)).performClick();
        AlertDialog d = dialog();
        Calendar c = Calendar.getInstance();
        c.setTime(when);
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) d.findViewById(R.id.time_picker)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) d.findViewById(R.id.time_picker)).setMinute(c.get(Calendar.MINUTE));
        d.findViewById(R.id.date_time_set).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Deletes through the delete row and its confirmation. */
    public static void delete(Activity edit) {
        row(edit, edit.getString(R.string.Eintrag_loeschen)).performClick();
        ok(dialog());
    }

    /** The filter dialog with one of its choices (and sub-choice) checked, confirmed. */
    public static void filter(Activity list, int... choices) {
        click(list, R.id.btnFilter);
        AlertDialog d = dialog();
        for (int id : choices) ((RadioButton) d.findViewById(id)).setChecked(true);
        ok(d);
    }

    /** The filter dialog's free range, days picked in its two date pickers. */
    public static void freeFilter(Activity list, Date from, Date to) {
        click(list, R.id.btnFilter);
        AlertDialog d = dialog();
        ((RadioButton) d.findViewById(R.id.rbFrei)).setChecked(true);
        pick(d.findViewById(R.id.dpFilterVon), from);
        ((RadioButton) d.findViewById(R.id.rb_bis_datum)).setChecked(true);
        pick(d.findViewById(R.id.dpFilterBis), to);
        ok(d);
    }

    private static void pick(DatePicker p, Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The list's children in display order, group by group. */
    public static List<Object> listed(Activity list, int listId) {
        ExpandableListAdapter a = ((ExpandableListView) list.findViewById(listId)).getExpandableListAdapter();
        List<Object> all = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) all.add(a.getChild(g, c));
        }
        return all;
    }

    /** Opens the edit screen of a listed entry the way a tap on its row does. */
    public static Intent tapChild(Activity list, int listId, int group, int child) {
        ExpandableListView lv = list.findViewById(listId);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        a.getChildView(group, child, child == a.getChildrenCount(group) - 1, null, lv).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Switches to the graph and picks the measure at this position of the spinner. */
    public static XYPlot graph(Activity list, int position) {
        click(list, R.id.btnGrafik);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // laid out: the spinner has its item views
        ((Spinner) list.findViewById(R.id.spGraphics)).setSelection(position, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewById(R.id.xyplot);
    }

    /** The y values of the plot's last series: the measured one. */
    public static List<Double> plotted(XYPlot plot) {
        List<XYSeries> all = plot.getRegistry().getSeriesList();
        XYSeries s = all.get(all.size() - 1);
        List<Double> y = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) y.add(Math.round(s.getY(i).doubleValue() * 100) / 100.0);
        return y;
    }

    /** Taps the mail button and returns the text of the mail the chooser offers, split into lines. */
    public static String[] mailedCsv(Activity list) {
        click(list, R.id.btnMail);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction()) || !"mailto".equals(mail.getData().getScheme())) {
            throw new AssertionError(chooser + " / " + mail);
        }
        return mail.getStringExtra(Intent.EXTRA_TEXT).split("\n");
    }
}

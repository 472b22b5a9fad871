/*
 * Shows the active user's blood-value records for the global date filter, either as an expandable
 * list grouped by month or as a line chart of one measurement picked in a spinner. onCreate wires
 * the buttons and the spinner and builds an adapter over empty lists. onStart then calls setData,
 * which queries the ZALL table through DataBaseHelper.db and, depending on bListeVisible, rebuilds
 * either the month groups or the plot series. The filter range, user number, unit settings and
 * record loading all come from shared Global state, so one filter drives both views and the mail
 * export. Tapping a record or the plus control stores a record in BloodvalueEditActivity's static
 * fields before starting that activity, and bDoReloadData decides whether the next onStart
 * re-queries or only refreshes the adapter.
 */
package com.mivotix.ibody.app.Bloodvalues;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget.Edge;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.helpers.DataBaseHelper;
import com.mivotix.ibody.app.helpers.Functions;
import com.mivotix.ibody.app.helpers.LVGroup;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the mail, list and chart buttons registered in onCreate; the
 * filter buttons get their behaviour from Functions helpers instead.
 */
public class BloodvaluesActivity extends Activity implements OnClickListener{

    private Integer iContentID1;

    private Integer iContentID2;
    private String sContentHeader1;
    private String sContentHeader2;

    /**
     * The adapter keeps references to listDataHeader and listDataChild, and setData clears and
     * refills those same objects, so neither field may be replaced by a new instance after
     * onCreate builds the adapter.
     */
    private BloodvalueListAdapter listAdapter;
    /**
     * Maps each upper-case month header to that month's records, newest first; the key must be
     * exactly the string stored in listDataHeader for the adapter to find its children.
     */
    private HashMap<String, List<OneBloodValue>> listDataChild;
    private List<String> listDataHeader;

    SparseArray<LVGroup> groups = new SparseArray<LVGroup>();

    private ExpandableListView mListView;

    private XYPlot plot;

    private RelativeLayout mGrafikView;

    /**
     * Holds the text of the selected spinner entry; setData compares it with string resources, so
     * a value matching none of them yields no plotted point.
     */
    private String sActiveGraphic;

    /**
     * Starts true so the first onStart queries the database; setData resets it to false, after
     * which onStart only notifies the adapter unless something sets it back to true.
     */
    public Boolean bDoReloadData = true;
    private TextView tvLoading;
    public Integer nAnzRecordsInChild = 0;

    /**
     * Kept as a field so that onStart and the next setData can close the previous header cursor
     * before opening a new one.
     */
    private Cursor cSQLHeader;
    private Cursor cSQLDetails;

    /**
     * True selects the monthly list in setData, false selects the chart; only the list and chart
     * buttons change it.
     */
    private Boolean bListeVisible = true;
    private ImageButton btnGrafik;
    private ImageButton btnListe;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the View
        setContentView(R.layout.bloodvalues);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //force portrait
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mGrafikView = (RelativeLayout) findViewById(R.id.grafik_view);
        plot = (XYPlot) findViewById(R.id.xyplot);

        // This initial label is not one of the spinner entries, so until the spinner reports a
        // selection the chart branch of setData matches no measurement.
        sActiveGraphic = getString(R.string.Gewicht);

        // set the button listeners
        ImageButton btnFilter = (ImageButton) findViewById(R.id.btnFilter);
        // The three filter buttons get their click logic from Functions, which receives this
        // activity both as context and as a second argument.
        Functions.setButtonFilterLogic(btnFilter,this,this);

        Button btnFilterPrev = (Button) findViewById(R.id.btnFilterPrev);
        btnFilterPrev.setText("<");
        Functions.setButtonFilterPrevLogic(btnFilterPrev,this, this);

        Button btnFilterNext = (Button) findViewById(R.id.btnFilterNext);
        btnFilterNext.setText(">");
        Functions.setButtonFilterNextLogic(btnFilterNext,this, this);

        ImageButton b = (ImageButton)findViewById(R.id.btnMail);
        b.setOnClickListener(this);

        btnListe = (ImageButton)findViewById(R.id.btnListe);
        btnListe.setOnClickListener(this);

        btnGrafik = (ImageButton)findViewById(R.id.btnGrafik);
        btnGrafik.setOnClickListener(this);

        Spinner spinner = (Spinner) findViewById(R.id.spGraphics);

        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.Systolisch));
        list.add(getString(R.string.Diastolisch));
        list.add(getString(R.string.Puls));
        list.add(getString(R.string.Koerpertemperatur));
        list.add(getString(R.string.Gesamtcholesterin));
        list.add(getString(R.string.LDL_Cholesterin));
        list.add(getString(R.string.HDL_Cholesterin));
        list.add(getString(R.string.Triglyceride));
        list.add(getString(R.string.Laktat));
        list.add(getString(R.string.Blutzucker));
        list.add(getString(R.string.Sauerstoffsaettigung));

        // The adapter shows the measurement names in the order added above; the chart code matches
        // on the text, not on the position, so reordering the list does not change what each entry
        // plots.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                ((TextView) adapter.getChildAt(0)).setTextColor(Color.rgb(0,0,0));
                TextView tv = (TextView) v;
                // Stores the tapped entry's text, which is the value the chart branch of setData
                // compares with each string resource.
                sActiveGraphic = (String) tv.getText();

                // Reloads in whichever mode is active, so in list mode a spinner change also
                // rebuilds the month groups.
                setData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });


        // Fills the filter caption and shows or hides the prev and next buttons from the Global
        // filter before any data is loaded.
        setContents();

        // get the listview
        mListView = (ExpandableListView) findViewById(R.id.lv_allbloodvalues);
        // The list stays hidden and the loading text shown until the first setData, called from
        // onStart, makes the list visible.
        mListView.setVisibility(View.INVISIBLE);
        tvLoading = (TextView) findViewById(R.id.tvWaiting);
        tvLoading.setVisibility(View.VISIBLE);

        mListView.setGroupIndicator(null);

        // preparing list data
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<OneBloodValue>>();

        // Built over the still-empty header list and child map; setData fills them later and
        // reattaches this same adapter.
        listAdapter = new BloodvalueListAdapter(this, listDataHeader, listDataChild);
        listAdapter.ba=this;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs the same path as the on-screen back control, which finishes the
        // activity, and the event is then passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed(null);

        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Takes a View so it can serve as a layout click handler; it greys the back image as tap
     * feedback, sets the return animation and finishes.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        ImageView ivBackButton = (ImageView) findViewById(R.id.ivBackButton);
        ivBackButton.setBackgroundColor(getResources().getColor(
                R.color.textcolor_grey));
        finish();
    }

    /**
     * Greys the plus image as tap feedback; onStart resets it to transparent when this activity
     * comes back to the foreground.
     */
    public void onPlusPressed(View v) {
        ImageView ivPlusButton = (ImageView) findViewById(R.id.ivPlusButton);
        ivPlusButton.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));
        Intent i = new Intent(this, BloodvalueEditActivity.class); // Intent (Kontext, Activity)
        // The editor receives a new record created from the last stored one and a reference to
        // this activity, both through static fields that must be set before startActivity.
        BloodvalueEditActivity.ob = Global.ab.createNewOneBloodvalueFromLastOneBloodvalue();
        BloodvalueEditActivity.wa=this;
        startActivity(i);	// Activity starten
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImageView ivPlusButton = (ImageView) findViewById(R.id.ivPlusButton);
        ivPlusButton.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
        // On the first start, or after bDoReloadData is set true again, both cursors are closed
        // and everything is re-queried; otherwise the adapter is only told its data changed.
        if (bDoReloadData) {
            if (cSQLHeader != null) {
                cSQLHeader.close();
            }
            if (cSQLDetails != null) {
                cSQLDetails.close();
            }
            setData();
        } else {
            actData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts the shared status text back to its default whenever this screen stops being
        // visible.
        Global.tvStatusText.setText(Global.defaultStatusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bloodvalues_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same hand-off to the editor as onPlusPressed, minus the image feedback.
        if (id == R.id.action_plus) {
            Intent i = new Intent(this, BloodvalueEditActivity.class); // Intent
            // (Kontext,
            // Activity)
            BloodvalueEditActivity.ob = Global.ab.createNewOneBloodvalueFromLastOneBloodvalue();
            BloodvalueEditActivity.wa=this;
            startActivity(i);	// Activity starten
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each button is identified by comparing with a fresh findViewById lookup; the three
        // checks are independent, so only the one matching view acts.
        if (v.equals((ImageButton) findViewById(R.id.btnMail))) {
            Intent sendIntent;
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setType("plain/text");

            DateFormat df = DateFormat.getDateInstance();
            // Builds a subject suffix from the filter bounds in the default locale date format
            // followed by the localized blood values title.
            String sDateFilter = String.format("%s - %s %s",df.format(Global.pDateFilterFrom),df.format(Global.pDateFilterTo), this.getResources().getString(R.string.Blutwerte));

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.iBodyDatenExportHeader) + " " + sDateFilter+" CSV Format");
            // The mail body is the CSV text built by Global.ab.getDataAsCSV for this context; the
            // subject ends with a fixed CSV marker.
            sendIntent.putExtra(Intent.EXTRA_TEXT, Global.ab.getDataAsCSV(this));

            // The mailto URI together with ACTION_SENDTO limits the chooser to mail apps.
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(sendIntent, "Send mail..."));

        }

        if (v.equals((ImageButton)findViewById(R.id.btnGrafik))) {
            // Switching to the chart swaps both button images, hides the list and reloads, so the
            // chart always reflects the current filter.
            bListeVisible = false;
            btnGrafik.setImageDrawable(getResources().getDrawable(R.drawable.grafik));
            btnListe.setImageDrawable(getResources().getDrawable(R.drawable.liste_disabled));

            mListView.setVisibility(View.GONE);
            mGrafikView.setVisibility(View.VISIBLE);
            setData();
        }

        if (v.equals((ImageButton)findViewById(R.id.btnListe))) {
            // Switching back rebuilds the month groups with setData rather than reusing the
            // previous list contents.
            bListeVisible = true;
            btnGrafik.setImageDrawable(getResources().getDrawable(R.drawable.grafik_disabled));
            btnListe.setImageDrawable(getResources().getDrawable(R.drawable.liste));

            mListView.setVisibility(View.VISIBLE);
            mGrafikView.setVisibility(View.GONE);
            setData();
        }
    }

    /**
     * Only tells the adapter to redraw from the lists it already holds; no query is run.
     */
    public void actData() {
        listAdapter.notifyDataSetChanged();
    }

    public void setContents() {
        setTitle(R.string.Blutwerte);

        DateFormat df = DateFormat.getDateInstance();
        TextView tvFilter = (TextView) findViewById(R.id.tvFilter);
        // The two filter bounds appear on separate lines, each in the default locale date format.
        tvFilter.setText(String.format("%s%n%s",df.format(Global.pDateFilterFrom),df.format(Global.pDateFilterTo)));

        Button btnLeft = (Button) findViewById(R.id.btnFilterPrev);
        Button btnRight = (Button) findViewById(R.id.btnFilterNext);

        // With the free filter there is no fixed period to step through, so the prev and next
        // buttons and the caption are hidden.
        if (Global.pFilterKind==Constants.TIMEFILTER.FREEFILTER.ordinal()) {
            btnLeft.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.INVISIBLE);
            tvFilter.setVisibility(View.INVISIBLE);
        } else {
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            tvFilter.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rebuilds either the month list or the chart from the database for the active user and the
     * Global filter, then clears bDoReloadData.
     */
    public void setData() {

        if (bListeVisible) {

            // The list range is widened to whole months and expressed in seconds: a filter running
            // from the middle of one month to the middle of the next covers the first second of
            // the first month's first day through the end of the last month.
            String sWhereClause = "Z_ENT = " + (int) Constants.ENTITY_BLOODVALUE + " AND "
                    + "ZUSERNUMBER" + " = " + Global.mActiveUser + " AND "
                    + String.format("(%s >= %d AND %s <= %d)","ZTIDATE",Functions.firstDayOfMonth(Global.pDateFilterFrom).getTime() / 1000, "ZTIDATE", Functions.lastDayOfMonth(Global.pDateFilterTo).getTime() / 1000);

            if (cSQLHeader != null) {
                cSQLHeader.close();
            }
            // Returns one row per distinct local month in MM-YYYY form; sorting by characters four
            // to seven (year) and then one to two (month) gives chronological order, which a plain
            // text sort of MM-YYYY would not give.
            cSQLHeader = DataBaseHelper.db.rawQuery(
                    String.format(
                            "select strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime')) " +
                                    "AS %s, z_pk as _id FROM " +
                                    "(SELECT * FROM %s WHERE " +
                                    "%s" +
                                    ") GROUP BY %s order by substr(%s,4,4) ASC,substr(%s,1,2) ASC;",
                            "MONTH_YEAR",
                            "ZALL",
                            sWhereClause,
                            "MONTH_YEAR",
                            "MONTH_YEAR",
                            "MONTH_YEAR"
                    ), null);

            // Both collections are emptied in place so that the adapter, which shares them, never
            // shows groups from an earlier load.
            listDataHeader.clear();
            listDataChild.clear();

            if (cSQLHeader != null && cSQLHeader.moveToFirst()) {
                while (cSQLHeader.isAfterLast() == false) {
                    String sMonthYear = cSQLHeader.getString(0);
                    // Inserting at index zero reverses the query's ascending order, so if the
                    // query returns a first month and then a second, the list shows the second
                    // month above the first.
                    listDataHeader.add(0, ConvertMonthYear(sMonthYear).toUpperCase());

                    // Adding child data
                    List<OneBloodValue> top250 = new ArrayList<OneBloodValue>();
                    // For each month a second query collects the record keys matching the same
                    // filter and that local month, newest first; this per-month cursor is local
                    // and is closed after each month.
                    Cursor cSQLDetails = DataBaseHelper.db.rawQuery(
                            String.format(
                                    "select %s FROM (SELECT * FROM %s WHERE %s AND strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime'))='%s') order by %s DESC;",
                                    "Z_PK",
                                    "ZALL",
                                    sWhereClause,
                                    sMonthYear,
                                    "ZTIDATE"

                            ), null);
                    if (cSQLDetails != null && cSQLDetails.moveToFirst()) {
                        while (cSQLDetails.isAfterLast() == false) {
                            // Each key is turned into a full record by
                            // Global.ab.loadOneBloodvalue, so a month with n entries costs one
                            // query plus n record loads.
                            top250.add(Global.ab.loadOneBloodvalue(cSQLDetails
                                    .getInt(0)));
                            cSQLDetails.moveToNext();
                        }
                    }
                    if (cSQLDetails != null) {
                        cSQLDetails.close();
                    }
                    // Index zero is the header just inserted, so the month's records are stored
                    // under the exact string the adapter will look up.
                    listDataChild.put(listDataHeader.get(0), top250);

                    cSQLHeader.moveToNext();
                }
            }

            mListView.setSelectionAfterHeaderView();
            // Reattaching the adapter makes the list pick up the rebuilt groups, and the list
            // replaces the loading text.
            mListView.setAdapter(listAdapter);
            mListView.setVisibility(View.VISIBLE);
            tvLoading.setVisibility(View.INVISIBLE);

            // setting the nested expandable listview
            mListView.setGroupIndicator(null);
            mListView.setSelectionAfterHeaderView();

            // Expand them all
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                mListView.expandGroup(i);
            }


            mListView.setOnGroupClickListener(new OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // This way the expander cannot be collapsed
                    return true;
                }
            });

            // set Listener to do something if a specific child was clicked
            mListView.setOnChildClickListener(new OnChildClickListener() {

                // Treats the child id reported by the list as the record key for
                // loadOneBloodvalue, so the adapter's child ids must be those keys.
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {

                    Intent i = new Intent(BloodvaluesActivity.this, BloodvalueEditActivity.class); // Intent (Kontext, Activity)
                    BloodvalueEditActivity.ob = Global.ab.loadOneBloodvalue((int) id);
                    BloodvalueEditActivity.wa = BloodvaluesActivity.this;
                    startActivity(i); // Activity starten
                    return false;
                }
            });
        } // end -bLISTVisible
        else {

            // Unlike the list, the chart uses the exact filter bounds in seconds, not whole
            // months.
            String sWhereClause = "Z_ENT = " + (int) Constants.ENTITY_BLOODVALUE + " AND "
                    + "ZUSERNUMBER" + " = " + Global.mActiveUser + " AND "
                    + String.format("(%s >= %d AND %s <= %d)","ZTIDATE",Global.pDateFilterFrom.getTime() / 1000, "ZTIDATE", Global.pDateFilterTo.getTime() / 1000);

            // Only the record keys are fetched, oldest first, so points are added in time order
            // along the x axis.
            Cursor cEintrag = DataBaseHelper.db.query("ZALL", new String[] {
                            "Z_PK" }, sWhereClause, null, null, null,
                    String.format("%s ASC","ZTIDATE"));

            // set the points
            List<Date> listDate = new ArrayList<Date>();
            List<Double> listWeightLists = new ArrayList<Double>();
            List<Double> listDateLists = new ArrayList<Double>();

            if (cEintrag != null && cEintrag.moveToFirst()) {
                while (cEintrag.isAfterLast() == false) {
                    // dValue stays 0 when sActiveGraphic matches none of the labels, and such
                    // records are then left out below.
                    double dValue = 0;
                    OneBloodValue ob = Global.ab.loadOneBloodvalue((int) cEintrag.getInt(0));

                    // Picks the field for the selected measurement; temperature follows the unit
                    // setting Global.so.pUnits, and the lab values use their mmol getter only when
                    // Global.so.pBloodUnit is MMOL, otherwise the mg getter.
                    if (sActiveGraphic.equals(getString(R.string.Systolisch)))
                    dValue = ob.getSystol();
                    else
                        if (sActiveGraphic.equals(getString(R.string.Diastolisch)))
                            dValue = ob.getDiastol();
                        else
                            if (sActiveGraphic.equals(getString(R.string.Puls)))
                                dValue = ob.getPulse();
                            else
                                if (sActiveGraphic.equals(getString(R.string.Koerpertemperatur)))
                                    {
                                        if (Global.so.pUnits==Constants.METRIC)
                                            dValue = ob.getTemperature();
                                        else
                                            dValue = ob.getTemperatureInFahrenheit();
                                    }
                                else
                                    if (sActiveGraphic.equals(getString(R.string.Gesamtcholesterin))) {
                                        if (Global.so.pBloodUnit == Constants.MMOL)
                                            dValue = ob.getCholesterol();
                                        else
                                            dValue = ob.getCholesterolInmgdl();
                                    }
                                    else
                                        if (sActiveGraphic.equals(getString(R.string.LDL_Cholesterin)))
                                        {if (Global.so.pBloodUnit==Constants.MMOL)
                                            dValue = ob.getLdl();
                                        else
                                            dValue = ob.getLdlInmgl();}
                                        else
                                            if (sActiveGraphic.equals(getString(R.string.HDL_Cholesterin)))
                                            {if (Global.so.pBloodUnit==Constants.MMOL)
                                                dValue = ob.getHdl();
                                            else
                                                dValue = ob.getHdlInmgdl();}
                                    else
                                                if (sActiveGraphic.equals(getString(R.string.Triglyceride)))
                                                {if (Global.so.pBloodUnit==Constants.MMOL)
                                                    dValue = ob.getTriglyceride();
                                                else
                                                    dValue = ob.getTriglycerideInmgdl();}
                                      else
                                                    if (sActiveGraphic.equals(getString(R.string.Laktat)))
                                                     {if (Global.so.pBloodUnit==Constants.MMOL)
                                                         dValue = ob.getLactate();
                                                     else
                                                         dValue = ob.getLactateInmgl();}
                                        else
                                                        if (sActiveGraphic.equals(getString(R.string.Blutzucker)))
                                                        {if (Global.so.pBloodUnit==Constants.MMOL)
                                                            dValue = ob.getBloodsugar();
                                                        else
                                                            dValue = ob.getBloodsugarInmgdl();}
                                          else
                                                            if (sActiveGraphic.equals(getString(R.string.Sauerstoffsaettigung)))
                                                             dValue = ob.getSo2();



                    // A value of exactly zero is never plotted, so a record without the selected
                    // measurement leaves no point instead of dropping the line to zero.
                    if (dValue!=0) {
                        listWeightLists.add(dValue);
                        listDate.add(ob.getDateAsDate());
                        listDateLists.add(ob.getDateAsDouble());
                    }

                    cEintrag.moveToNext();
                }
            }
            if (cEintrag != null) {
                cEintrag.close();
            }

            // The x values are the records' getDateAsDouble results, which the bottom-axis
            // formatter below reads as seconds.
            XYSeries series = new SimpleXYSeries(listDateLists, listWeightLists, "");
            plot.clear();
            // With no points the plot is hidden rather than drawn empty; clear has already removed
            // the previous series either way.
            if (series.size()>0) {
            plot.setVisibility(View.VISIBLE);

            // Create a formatter to use for drawing a series using
            // LineAndPointRenderer
            LineAndPointFormatter series1Format = new LineAndPointFormatter(getResources().getColor(R.color.textcolor_darkgrey), Color.RED, null, null);

            // add a new series' to the xyplot:
            plot.addSeries(series, series1Format);
            plot.setTitle("");


                // One decimal is the default label format; branches below override it per
                // measurement, and temperature and oxygen saturation keep this default.
                plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.0"));


                // Sets the range axis title from the measurement name and the unit chosen by the
                // same unit settings used when reading the values.
                if (sActiveGraphic.equals(getString(R.string.Systolisch)))
                    {
                        plot.setRangeLabel(String.format("%s %s mm Hg",getString(R.string.Systolisch), getString(R.string.In)));
                        plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0"));

                    }
                else
                if (sActiveGraphic.equals(getString(R.string.Diastolisch)))
                {
                    plot.setRangeLabel(String.format("%s %s mm Hg",getString(R.string.Diastolisch), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0"));

                }
                else
                if (sActiveGraphic.equals(getString(R.string.Puls)))
                    {plot.setRangeLabel(String.format("%s %s bpm",getString(R.string.Puls), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0"));}
                else
                if (sActiveGraphic.equals(getString(R.string.Koerpertemperatur)))
                    {if (Global.so.pUnits==Constants.METRIC)
                        plot.setRangeLabel(String.format("%s %s °C",getString(R.string.Koerpertemperatur), getString(R.string.In)));
                        else
                            plot.setRangeLabel(String.format("%s %s °F",getString(R.string.Koerpertemperatur), getString(R.string.In)));}
                    else
                    if (sActiveGraphic.equals(getString(R.string.Gesamtcholesterin)))
                    {if (Global.so.pBloodUnit == Constants.MMOL)
                        plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.Gesamtcholesterin), getString(R.string.In)));
                        else
                            plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.Gesamtcholesterin), getString(R.string.In)));
                        plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.00"));}
                    else
                if (sActiveGraphic.equals(getString(R.string.HDL_Cholesterin)))
                {if (Global.so.pBloodUnit == Constants.MMOL)
                    plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.HDL_Cholesterin), getString(R.string.In)));
                    else
                        plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.HDL_Cholesterin), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.00"));}
                else
                if (sActiveGraphic.equals(getString(R.string.LDL_Cholesterin)))
                {if (Global.so.pBloodUnit == Constants.MMOL)
                    plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.LDL_Cholesterin), getString(R.string.In)));
                    else
                        plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.LDL_Cholesterin), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.00"));}
                else
                if (sActiveGraphic.equals(getString(R.string.Triglyceride)))
                {if (Global.so.pBloodUnit == Constants.MMOL)
                    plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.Triglyceride), getString(R.string.In)));
                    else
                        plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.Triglyceride), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.00"));}
                else
                if (sActiveGraphic.equals(getString(R.string.Laktat)))
                {if (Global.so.pBloodUnit == Constants.MMOL)
                    plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.Laktat), getString(R.string.In)));
                    else
                        plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.Laktat), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.00"));}
                else
                if (sActiveGraphic.equals(getString(R.string.Blutzucker)))
                {if (Global.so.pBloodUnit == Constants.MMOL)
                    plot.setRangeLabel(String.format("%s %s mmol",getString(R.string.Blutzucker), getString(R.string.In)));
                    else
                        plot.setRangeLabel(String.format("%s %s mg/dl",getString(R.string.Blutzucker), getString(R.string.In)));
                    plot.getGraph().getLineLabelStyle(Edge.LEFT).setFormat(new DecimalFormat("0.0"));}


            plot.setDomainLabel("");

            // Splits the time axis into eight equal steps regardless of how many points there are.
            plot.setDomainStep(StepMode.SUBDIVIDE, 8);
            plot.getBackgroundPaint().setColor(
                    getResources().getColor(R.color.bgcolor_header));

            // Instead of a NumberFormat object, we can pass our
            // implementation of the Format object:
            plot.getGraph().getLineLabelStyle(Edge.BOTTOM)
                    .setFormat(new Format() {
                        // The pattern gives two-digit day, month and year, using the device's
                        // local time zone.
                        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

                        @Override
                        public StringBuffer format(Object object, StringBuffer buffer,
                                                   FieldPosition field) {
                            Number num = (Number) object;
                            // multiply the Number by 1000 to extract mills:
                            long timestampInMilliseconds = num.longValue() * 1000;
                            Date date = new Date(timestampInMilliseconds);
                            return dateFormat.format(date, buffer, field);
                        }

                        @Override
                        public Object parseObject(String string,
                                                  ParsePosition position) {
                            // The plot only formats axis labels and never parses them, so
                            // returning null here has no effect on drawing.
                            return null;
                        }
                    });

            // Hide the legend
            plot.getLegend().setVisible(false);
            // Refresh the Graph

            plot.redraw();
            } else plot.setVisibility(View.INVISIBLE);
            // ### Ende Chart Initialisierung
        }
        // Reached in both modes, so any completed load makes the next onStart only refresh the
        // adapter.
        bDoReloadData = false;
    }

    /**
     * Turns an MM-YYYY string from the header query into a localized year and month name in upper
     * case by parsing it as the first day of that month.
     */
    private String ConvertMonthYear(String data) {
        String s1 = "01-" + data;
        Date fmt = new Date();
        SimpleDateFormat fmt1 = new SimpleDateFormat(
                "dd-MM-yyyy");
        try {
            // If parsing fails, fmt keeps the current date from its initializer, so the header
            // shows the current month instead of failing.
            fmt = fmt1.parse(s1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The yyyy MMMM pattern yields the four-digit year followed by the full month name in the
        // device language.
        data = android.text.format.DateFormat.format(
                "yyyy MMMM", fmt).toString().toUpperCase();
        return data;
    }
}

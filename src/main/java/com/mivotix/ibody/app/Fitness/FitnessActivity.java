/*
 * Shows the active user's fitness records for the global date filter, either as an expandable list
 * grouped by month or as an androidplot chart with one point per day. setData builds the SQL
 * filter and, depending on bListeVisible, either refills listDataHeader/listDataChild for
 * FitnessListAdapter or rebuilds the chart series. The chart-type spinner, sport spinner,
 * list/chart buttons and the lifecycle callbacks all change state and then call setData. Records
 * to edit are handed to FitnessEditActivity through its static fields, which are set before the
 * activity is started.
 */
package com.mivotix.ibody.app.Fitness;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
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
 * Handles clicks from the mail, chart and list buttons itself; onClick tells them apart by
 * comparing the clicked view with each button looked up by id.
 */
public class FitnessActivity extends Activity implements View.OnClickListener{
		
	/**
	 * The header cursor is closed before each requery in setData, onStart and onResume; setData's
	 * month loop uses a local cursor of the same name for each month's details, so that loop never
	 * assigns this field.
	 */
	private Cursor cSQLHeader, cSQLDetails;
	private Integer iContentID1,iContentID2;
	/**
	 * Holds the selected sport name, or the localized R.string.Alle text, which setData treats as
	 * no sport filter.
	 */
	private String sContentHeader1, sContentHeader2, actSportString;


	private XYPlot plot;

	// changes title appropriate to user selection
	private String sActiveGraphic;





	private TextView tvLoading;
	private RelativeLayout mGrafikView;
	private ExpandableListView mListView;
	private FitnessListAdapter listAdapter;
	/**
	 * setData clears and refills these same list and map instances rather than replacing them;
	 * every header string is also a key in listDataChild.
	 */
	private List<String> listDataHeader; // header titles
	private HashMap<String, List<OneFitness>> listDataChild; // child data	
	private static short nActMonthForGroupGraphic = 0;
	SparseArray<LVGroup> groups = new SparseArray<LVGroup>();

	private ImageButton btnGrafik;
	private ImageButton btnListe;

	/**
	 * When true, onStart re-queries through setData; otherwise it only refreshes the adapter.
	 * setData resets it to false at its end.
	 */
	public Boolean bDoReloadData = true;
	public Integer nAnzRecordsInChild=0;

	/**
	 * Selects which branch of setData runs: true builds the month list, false builds the chart;
	 * the list and chart buttons toggle it.
	 */
	private Boolean bListeVisible = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is fixed to portrait, and the entry animation slides in from the left,
		// mirroring the right-hand animation used in onBackPressed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// Buttons

		mGrafikView = (RelativeLayout) findViewById(R.id.grafik_view);
		plot = (XYPlot) findViewById(R.id.xyplot);

		// Starts as the plain Fitness title; the chart-type spinner later replaces it with the
		// selected label, whose prefix setData uses to pick the metric.
		sActiveGraphic = getString(R.string.Fitness);
	
		Functions.setButtonFilterLogic((ImageButton)findViewById(R.id.btnFilter),this,this);
		Button btnDatumPrev = (Button)findViewById(R.id.btnFilterPrev);
		btnDatumPrev.setText("<");
		Functions.setButtonFilterPrevLogic(btnDatumPrev,this,this);
		Button btnDatumNext = (Button)findViewById(R.id.btnFilterNext);
		btnDatumNext.setText(">");
		Functions.setButtonFilterNextLogic(btnDatumNext,this,this);

		// Als Mail verschicken
		ImageButton btnMail = (ImageButton)findViewById(R.id.btnMail);
		// The mail export button is hidden in the ILOSEWEIGHT build and only wired up otherwise.
		if (Global.vVersion == Global.VERSION.ILOSEWEIGHT){
			btnMail.setVisibility(View.GONE);
		}
		else
		{
			btnMail.setOnClickListener(this);		
		}

		// Activate List
		btnListe = (ImageButton)findViewById(R.id.btnListe);
		btnListe.setOnClickListener(this);		

		// Activate Grafics
		btnGrafik = (ImageButton)findViewById(R.id.btnGrafik);
		btnGrafik.setOnClickListener(this);		



		// Play with Spinners
		Spinner spGraphics = (Spinner)findViewById(R.id.spGraphics);
		List<String> spValues = new ArrayList<String>();
		// Each label must begin with the resource string that setData tests with startsWith.
		// Geschwindigkeit is tested before MaxGeschwindigkeit there, so a label's prefix decides
		// which metric it maps to.
		spValues.add(String.format("%s %s 1000 kcal", this.getString(R.string.KalorienKurz), this.getString(R.string.In)));
		spValues.add(String.format("%s %s h", this.getString(R.string.Zeit), this.getString(R.string.In)));

		// Defaults the unit system to metric so the unit comparisons below and in setData always
		// have a value.
		if (Global.so.pUnits == null)
			Global.so.pUnits = Constants.METRIC;

		String sDotString;
		if (Global.so.pUnits == Constants.IMPERIAL)
			// Distance in mile
			sDotString = "mi";
		else
			sDotString = "km";

		spValues.add(String.format("%s %s %s", this.getString(R.string.Strecke), this.getString(R.string.In), sDotString));
		spValues.add(String.format("%s %s %s/h", this.getString(R.string.Geschwindigkeit), this.getString(R.string.In), sDotString));
		spValues.add(String.format("%s %s %s/h", this.getString(R.string.MaxGeschwindigkeit), this.getString(R.string.In), sDotString));

		String sCommaString;
		if (Global.so.pUnits == Constants.IMPERIAL)
			// Height in feet
			sCommaString = "ft";
		else
			sCommaString = "m";

		spValues.add(String.format("%s %s %s", this.getString(R.string.Hoehendifferenz), this.getString(R.string.In), sCommaString));
		spValues.add(this.getString(R.string.MaxHF));
		spValues.add(this.getString(R.string.DSchnittHF));
		spValues.add(this.getString(R.string.Schritte));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spValues);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spGraphics.setAdapter(dataAdapter);
		spGraphics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.rgb(0,0,0));
				TextView tvLabel = (TextView)view;
				sActiveGraphic = (String) tvLabel.getText();

				setData();

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Sportartenspinner
		actSportString = getString(R.string.Alle);

		Spinner sSportsSpinner = (Spinner)findViewById(R.id.spSports);
		// The Alle entry is inserted at index 0, so position 0 means all sports and every spinner
		// position indexes slist directly.
		final List<String> slist = Global.as.getAllSportsAsStringArray();
		slist.add(0,getString(R.string.Alle));
		ArrayAdapter<String> sportdataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, slist);
		sportdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sSportsSpinner.setAdapter(sportdataAdapter);
		sSportsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// After re-querying, the adapter is also notified so the list view redraws with
				// the refilled data.
				actSportString = slist.get(position);
				// refresh Data
				setData();
				actData();

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		setContents();


		// preparing list data
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<OneFitness>>();

		// setting list adapter
		listAdapter = new FitnessListAdapter(this, listDataHeader, listDataChild);
		listAdapter.fa = this;
		this.mListView = (ExpandableListView) findViewById(R.id.lv_allfitnesses);

		// The list stays hidden behind the loading text until setData runs in list mode and swaps
		// them.
		this.mListView.setVisibility(View.INVISIBLE);
		this.tvLoading = (TextView) findViewById(R.id.tvWaiting);
		this.tvLoading.setVisibility(View.VISIBLE);

		mListView.setGroupIndicator(null);

	}


	@Override
	protected void onStart() {
		super.onStart();

		// Resets the plus icon's grey highlight that onPlusPressed sets before launching the
		// editor.
		final ImageView iv = (ImageView) findViewById(R.id.ivPlusButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));

		// Cursors are closed before the full reload so setData can open new ones.
		if (bDoReloadData) {
			if (cSQLHeader != null) {
				cSQLHeader.close();
			}
			if (cSQLDetails != null) {
				cSQLDetails.close();
			}
			// Liest die Daten neu aus der Datenbank / Cursor
			this.setData();
		} else {
			// Nur die Liste neu anzeigen
			this.actData();
		}
}

	@Override
	protected void onResume() {
		// Runs after onStart on every start, so setData re-queries here even when onStart already
		// did.
		super.onResume();

		if (cSQLHeader != null) {
			cSQLHeader.close();
		}
		if (cSQLDetails != null) {
			cSQLDetails.close();
		}		
		
		this.setData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Restores the shared status text, since other screens may have changed it.
		Global.tvStatusText.setText(Global.defaultStatusText);
	}

	// -------------------
	// HANDLE BUTTONS
	// -------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fitness_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The editor receives a new record from Global.af.createNewOneFitnessFromLastOneFitness
		// and this activity as back-reference; both static fields must be set before
		// startActivity.
		if (id == R.id.action_plus) {
			Intent intent = new Intent(this, FitnessEditActivity.class);
			FitnessEditActivity.of = Global.af.createNewOneFitnessFromLastOneFitness();
			FitnessEditActivity.fa = this;
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the custom handler so the right-hand exit animation and icon highlight apply.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed(null);
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Also reachable with a View argument, which is ignored; it pops the activity, applies the
	 * exit animation and greys the back icon.
	 */
	public void onBackPressed(View view) {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

		// simulate on click color from ibody icon
		final ImageView iv = (ImageView) findViewById(R.id.ivBackButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));

		finish();
	}

	/**
	 * Same flow as the action_plus menu item, plus a grey highlight on the plus icon; onStart
	 * clears that highlight again.
	 */
	public void onPlusPressed(View view)
	{
		// simulate on click color from ibody icon
		final ImageView iv = (ImageView) findViewById(R.id.ivPlusButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));

		Intent intent = new Intent(this, FitnessEditActivity.class);
		FitnessEditActivity.of = Global.af.createNewOneFitnessFromLastOneFitness();
		FitnessEditActivity.fa = this;
		startActivity(intent);
	}

	// Absender Funktionen
	@Override
	public void onClick(View v) {

		// Export as Mail Button
		if (v.equals((ImageButton) findViewById(R.id.btnMail))) {
			// Sends the CSV export from Global.af.getDataAsCSV as the mail body, with the filter's
			// date range in the subject, through a chooser.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.setType("plain/text");

			DateFormat formatter = DateFormat.getDateInstance();
			String sDataString = String.format("%s - %s %s",formatter.format(Global.pDateFilterFrom),formatter.format(Global.pDateFilterTo), getResources().getString(R.string.Fitness));

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.iBodyDatenExportHeader) + " " + sDataString + " CSV Format");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Global.af.getDataAsCSV(this));
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}

		// Chart mode: swaps the button icons, hides the list, shows the chart view and rebuilds
		// the chart.
		if (v.equals((ImageButton) findViewById(R.id.btnGrafik))) {
			btnGrafik.setImageDrawable(this.getResources().getDrawable(R.drawable.grafik));
			btnListe.setImageDrawable(this.getResources().getDrawable(R.drawable.liste_disabled));

			mListView.setVisibility(View.GONE);
			mGrafikView.setVisibility(View.VISIBLE);

			bListeVisible = false;
			setData();
		}

		// List mode: the reverse swap, followed by a list rebuild through setData.
		if (v.equals((ImageButton) findViewById(R.id.btnListe))) {
			btnGrafik.setImageDrawable(this.getResources().getDrawable(R.drawable.grafik_disabled));
			btnListe.setImageDrawable(this.getResources().getDrawable(R.drawable.liste));

			mListView.setVisibility(View.VISIBLE);
			mGrafikView.setVisibility(View.GONE);

			bListeVisible = true;
			setData();
		}		

	}


	// -------------------

	// Nur die Liste neu anzeigen
	public void actData() {
		// Only redraws from the adapter's current data; no database query runs.
		listAdapter.notifyDataSetChanged();	
	}


	// -------------------
	// INIT LABELS
	// -------------------
	public void setContents() {
		// Shows the filter range as two lines: the from-date above the to-date.
		this.setTitle(R.string.Fitness);

		DateFormat formatter = DateFormat.getDateInstance();
		TextView tv = (TextView) findViewById(R.id.tvFilter);
		String sDataString = String.format("%s%n%s",formatter.format(Global.pDateFilterFrom),formatter.format(Global.pDateFilterTo));
		tv.setText(sDataString);


		Button btnDatumPrev = (Button)findViewById(R.id.btnFilterPrev);
		Button btnDatumNext = (Button)findViewById(R.id.btnFilterNext);

		// Prev/next buttons and the range label are shown only for fixed time filters; the free
		// filter hides them.
		if (Global.pFilterKind != Constants.TIMEFILTER.FREEFILTER.ordinal()) {
			btnDatumNext.setVisibility(View.VISIBLE);
			btnDatumPrev.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
		} else {
			btnDatumNext.setVisibility(View.INVISIBLE);
			btnDatumPrev.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
		}

	}


	/**
	 * Rebuilds either the month-grouped list or the per-day chart from ZALL, using the active
	 * user, the date filter and the selected sport.
	 */
	public void setData() {

		if (bListeVisible){  // show data, not graphics
			// Base filter: fitness-entity rows of the active user. ZTIDATE holds Unix seconds, so
			// the dates are divided by 1000.
			String sRawQuery = "Z_ENT = " + (int) Constants.ENTITY_FITNESS + " AND "+ "ZUSERNUMBER = " + Global.mActiveUser;
			sRawQuery += " AND ";
			// List mode widens the range to whole months: from the first day of the from-date's
			// month to the last day of the to-date's month. A filter that starts mid-month still
			// shows that month's earlier records.
			sRawQuery += String.format("(%s >= %d AND %s <= %d)", "ZTIDATE", Functions.firstDayOfMonth(Global.pDateFilterFrom).getTime() / 1000,
					"ZTIDATE", Functions.lastDayOfMonth(Global.pDateFilterTo).getTime() / 1000);

			// Check sportart
			if (!actSportString.equals(String.valueOf(getString(R.string.Alle)))) {
				sRawQuery += " AND (ZSPORT_ID = '" + Global.as.getSportsEntryAsObjectWithName(actSportString).myid + "' ) ";
			}

			if (cSQLHeader != null) {
				cSQLHeader.close();
			}
			// Groups matching rows into local-time 'MM-YYYY' strings. Sorting by characters 4–7
			// (year) and then 1–2 (month) gives chronological order, which a plain string sort of
			// MM-YYYY would not.
			cSQLHeader = (DataBaseHelper.db.rawQuery(String.format("select strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime')) AS %s, z_pk as _id FROM " + "(SELECT * FROM %s WHERE %s) " + "GROUP BY %s order by substr(%s,4,4) ASC,substr(%s,1,2) ASC;",
					"MONTH_YEAR", "ZALL", sRawQuery, "MONTH_YEAR", "MONTH_YEAR","MONTH_YEAR"), null));

			// Both collections are emptied before refilling, so a query with no rows leaves an
			// empty list.
			nAnzRecordsInChild = 0;
			listDataHeader.clear();
			listDataChild.clear();
			if (cSQLHeader != null) {
				if (cSQLHeader.moveToFirst()) {

					while (cSQLHeader.isAfterLast() == false) {
						String monthyear = cSQLHeader.getString(0);

						// Inserting each header at index 0 turns the ascending query order into
						// newest month first.
						listDataHeader.add(0,ConvertMonthYear(monthyear).toUpperCase());

						ArrayList<OneFitness> fitnessListing=new ArrayList();

						// Loads the rows of this one month, newest first, by matching the same
						// formatted month string; each Z_PK becomes a full record through
						// loadOneFitness.
						Cursor cSQLDetails = (DataBaseHelper.db.rawQuery(
								String.format("select %s FROM " +
										"(SELECT * FROM %s WHERE %s " +
										"AND strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime'))='%s') order by %s DESC;",
										"Z_PK", "ZALL", sRawQuery, monthyear, "ZTIDATE"), null));

						if (cSQLDetails != null) {
							if (cSQLDetails.moveToFirst()) {
								while (cSQLDetails.isAfterLast() == false) {
									OneFitness of = Global.af.loadOneFitness(cSQLDetails.getInt(0));
									fitnessListing.add(of);
									cSQLDetails.moveToNext();
								}
							}
							cSQLDetails.close();
						}
						// Index 0 is the header just inserted, so this month's records are stored
						// under its own title.
						listDataChild.put(listDataHeader.get(0), fitnessListing);

						cSQLHeader.moveToNext();

					} // while
				}
			}


			mListView.setSelectionAfterHeaderView();
			// The adapter is attached only after both collections are filled.
			mListView.setAdapter(listAdapter);

			// remove the waiting text and icon
			this.mListView.setVisibility(View.VISIBLE);
			this.tvLoading.setVisibility(View.INVISIBLE);

			this.mListView.setGroupIndicator(null);

			// Expand all Groups
			mListView.setSelectionAfterHeaderView();		
			// Every group is expanded; the group click handler below returns true to consume the
			// click, so groups cannot collapse.
			for (int i = 0; i < listAdapter.getGroupCount(); i++)
				mListView.expandGroup(i);

			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
					return true; // This way the expander cannot be
					// collapsed
				}
			});

			// klick für OneFitness        
			mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition,long id) {
					// The child row id from the adapter is used as the record key for
					// loadOneFitness, and the result is passed to the editor.
					final Intent intent = new Intent (FitnessActivity.this, FitnessEditActivity.class);
					FitnessEditActivity.of = (OneFitness)  Global.af.loadOneFitness((int)id);

					FitnessEditActivity.fa = FitnessActivity.this;
					startActivity(intent);
					return false;
				}
			});


		}
		else
		{
			// show data of graphics

			String sRawQuery = "Z_ENT = " + (int) Constants.ENTITY_FITNESS + " AND "+ "ZUSERNUMBER = " + Global.mActiveUser;
			sRawQuery += " AND ";
			sRawQuery += String.format("(%s >= %d AND %s <= %d)", "ZTIDATE", Global.pDateFilterFrom.getTime() / 1000,
					"ZTIDATE", Global.pDateFilterTo.getTime() / 1000);

			// Check sportart
			if (!actSportString.equals(String.valueOf(getString(R.string.Alle)))) {
				sRawQuery += " AND (ZSPORT_ID = '" + Global.as.getSportsEntryAsObjectWithName(actSportString).myid + "' ) ";
			}

			// Rows come sorted by time ascending so records of the same day are adjacent, which
			// the day grouping below relies on.
			Cursor c = DataBaseHelper.db.query("ZALL", new String[] { "Z_PK" }, sRawQuery, null, null, null, String.format("%s ASC", "ZTIDATE"));

			List<Number> yValues = new ArrayList<Number>();
			List<Number> xValues = new ArrayList<Number>();
			OneFitness of1, of2;

			if (c != null) {
				if (c.moveToFirst()) {

					// of1 is the record being added; lastTourDate is the day string used to detect
					// day changes.
					of1 = Global.af.loadOneFitness(c.getInt(0));
					String lastTourDate = of1.getDateWithoutTimeAsString();

					// values of one day are summed up to a single point
					double iValue = 0;
					while (c.isAfterLast() == false) {
						// Calories, time, distance, height difference and steps are summed per
						// day. Speed, max speed and heart rates are overwritten, so the day's
						// point shows the last record of that day. For example, 300 and 500 kcal
						// on one day give 0.3 + 0.5 = 0.8.
						if (sActiveGraphic.startsWith(getString(R.string.KalorienKurz))) {
							iValue += of1.getCalories() / 1000.0;
						} else if (sActiveGraphic.startsWith(getString(R.string.Zeit))) {
							iValue += of1.getTime() / 3600.0;
						} else if (sActiveGraphic.startsWith(getString(R.string.Strecke))) {
							iValue += Global.so.pUnits == Constants.METRIC ? of1.getLength() : of1.getLengthinMiles();
						} else if (sActiveGraphic.startsWith(getString(R.string.Geschwindigkeit))) {
							if (Global.so.pUnits == Constants.METRIC)
								iValue = of1.getPaceinKM_H();
							else
								iValue = of1.getPaceinMI_H();
						} else if (sActiveGraphic.startsWith(getString(R.string.MaxGeschwindigkeit))) {
							if (Global.so.pUnits == Constants.METRIC)
								iValue = of1.getMaxSpeedinKM_H();
							else
								iValue = of1.getMaxSpeedinMI_H();
						} else if (sActiveGraphic.startsWith(getString(R.string.Hoehendifferenz))) {
							if (Global.so.pUnits == Constants.METRIC)
								iValue += of1.getHeightsInMeter();
							else
								iValue += of1.getHeightsinFoot();
						} else if (sActiveGraphic.startsWith(getString(R.string.MaxHF))) {
							iValue = of1.getMaxHF();
						} else if (sActiveGraphic.startsWith(getString(R.string.DSchnittHF))) {
							iValue = of1.getAVGHF();
						} else if (sActiveGraphic.startsWith(getString(R.string.Schritte))) {
							iValue += of1.getSteps();
						}

						// " next record" - same day =true / new Day false
						c.moveToNext();

						Boolean bNewDay = true;

						if (c.isAfterLast())
							bNewDay = true;
						else {
							of2 = Global.af.loadOneFitness(c.getInt(0));
							bNewDay = !lastTourDate.equals(of2.getDateWithoutTimeAsString());

							lastTourDate = of2.getDateWithoutTimeAsString();
						}

						if (bNewDay) {
							// skip days without a value
							if (iValue != 0) {
								yValues.add(iValue);
								xValues.add(of1.getDateAsDouble());
							}

							iValue = 0;
						}

						// The looked-ahead record becomes the current one for the next pass.
						if (!c.isAfterLast())

							of1 = Global.af.loadOneFitness(c.getInt(0));
					}
				}
				c.close();
			}

			// create our series from our array of nums:
			XYSeries series = new SimpleXYSeries(xValues,
					yValues,
					"");

			// clear old plot
			plot.clear();

			// Rate and heart-rate metrics are drawn as lines; summed metrics as bars.
			if(sActiveGraphic.startsWith(getString(R.string.Geschwindigkeit)) ||
					sActiveGraphic.startsWith(getString(R.string.MaxGeschwindigkeit)) ||
					sActiveGraphic.startsWith(getString(R.string.MaxHF)) ||
					sActiveGraphic.startsWith(getString(R.string.DSchnittHF)))
			{   // Linie
				plot.addSeries(series, new LineAndPointFormatter(getResources().getColor(R.color.textcolor_darkgrey), Color.RED, null, null));
			}
			else
			{
				plot.addSeries(series, new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY));
			}

			plot.setTitle("");
			// Left-axis labels show one decimal place.
			plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.0"));
			plot.setRangeLabel(sActiveGraphic);
			plot.setDomainLabel("");

			// The date axis is split into a fixed count of 4 subdivisions rather than stepped by a
			// fixed value.
			plot.setDomainStep(StepMode.SUBDIVIDE, 4);

			nActMonthForGroupGraphic = 0;
			Functions.getYearFromDate(Global.pDateFilterFrom);

			plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
				private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

				@Override
				public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
					// x values are read as Unix seconds and multiplied by 1000 to get the
					// milliseconds that Date expects, then formatted as dd.MM.yy. Parsing is not
					// supported and returns null.
					long timestamp = ((Number) o).longValue() * 1000;
					Date date = new Date(timestamp);
					return dateFormat.format(date, stringBuffer, fieldPosition);
				}
				@Override
				public Object parseObject(String s, ParsePosition parsePosition) {
					return null;
				}
			});

			plot.getLegend().setVisible(false);
			plot.redraw();

			// With no points, the plot is hidden and the no-values message is shown in its place.
			if (yValues.size()==0)
			{
				plot.setVisibility(View.INVISIBLE);
				TextView tvAin = (TextView) findViewById(R.id.tvNoValues);
				tvAin.setText(getString(R.string.NoValuesFound)); 
			}
			else
				plot.setVisibility(View.VISIBLE);

		}
		// Cleared after either branch, so the next onStart only refreshes the adapter unless
		// something sets the flag again.
		bDoReloadData = false;
	}

	/**
	 * Turns a query group key in 'MM-YYYY' form into a 'yyyy MMMM' title with the localized full
	 * month name by parsing it as the first day of that month. If parsing fails, the current date
	 * is formatted instead.
	 */
	private String ConvertMonthYear(String monthYear) {

		String dtStart = "01-" + monthYear;
		Date calDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		try {
			Date dtTemp = format.parse(dtStart);
			calDate = dtTemp;
		} catch (ParseException e) {
			e.printStackTrace();
		}		

		return (String) android.text.format.DateFormat.format("yyyy MMMM", calDate);

	}


		/**
		 * Makes androidplot create MyBarRenderer for this series instead of the default bar
		 * renderer.
		 */
		class MyBarFormatter extends BarFormatter {

			public MyBarFormatter(int fillColor, int borderColor) {
				super(fillColor, borderColor);
			}

			@Override
			public Class<? extends SeriesRenderer> getRendererClass() {
				return MyBarRenderer.class;
			}

			@Override
			public SeriesRenderer getRendererInstance(XYPlot plot) {
				return new MyBarRenderer(plot);
			}
		}

		/**
		 * Returns the series' own formatter for every bar index, so all bars share one fill and
		 * border style.
		 */
		class MyBarRenderer extends BarRenderer<MyBarFormatter> {

			public MyBarRenderer(XYPlot plot) {
				super(plot);
			}

			@Override
			public MyBarFormatter getFormatter(int index, XYSeries series) {
				return getFormatter(series);
			}

		}

}

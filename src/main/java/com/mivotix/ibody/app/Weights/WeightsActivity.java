/*
 * Shows the active user's body measurement records inside the global date filter, either as an
 * expandable list grouped by month or as a line chart of one measure picked in a spinner. onCreate
 * wires the buttons, spinner and list adapter. setData queries the ZALL table through
 * DataBaseHelper.db and loads each row with Global.aw.loadOneWeight, and bListeVisible chooses
 * which view it fills. onStart runs setData only while bDoReloadData is true, which setData
 * clears, and otherwise just refreshes the adapter. Creating or editing a record is handed to
 * WeightEditActivity by setting its static ow and wa fields before starting it.
 */
package com.mivotix.ibody.app.Weights;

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
import android.view.MenuInflater;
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

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the mail, list and graph buttons, and is passed to the
 * Functions helpers that set up the filter buttons.
 */
public class WeightsActivity extends Activity implements View.OnClickListener {

	private RelativeLayout mGrafikView;
	private XYPlot plot;

	/**
	 * Holds the localized label of the selected measure, and setData compares it with getString
	 * values to pick the getter and axis label, so it must match one of the spinner entries
	 * exactly.
	 */
	private String sActiveGraphic;

	private WeightListAdapter listAdapter;
	private ExpandableListView mListView;
	private TextView tvLoading;

	private ImageButton btnListe;
	private ImageButton btnGrafik;

	SparseArray<LVGroup> groups = new SparseArray<LVGroup>();

	/**
	 * Starts true so the first onStart loads everything, and setData sets it back to false, so
	 * later starts only call actData unless this public field is set to true again.
	 */
	public Boolean bDoReloadData = true;

	public Integer nAnzRecordsInChild = 0;

	/**
	 * Chooses the branch of setData, and starts true so the first load builds the list, matching
	 * the list view shown after onCreate.
	 */
	private Boolean bListeVisible = true;

	// List View
	private List<String> listDataHeader;
	/**
	 * Keyed by the uppercased month header strings kept in listDataHeader, and setData clears and
	 * refills these same instances, which are the ones handed to listAdapter in onCreate, rather
	 * than creating new ones.
	 */
	private HashMap<String, List<OneWeight>> listDataChild;
	private Integer iContentID1;
	private Integer iContentID2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weights);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Slides in from the left, and onBackPressed applies the opposite pair when leaving.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		mGrafikView = (RelativeLayout) findViewById(R.id.grafik_view);
		plot = (XYPlot) findViewById(R.id.xyplot);
		// Defaults to the weight measure, which is the first spinner entry, so the graph has a
		// valid measure before the spinner reports a selection.
		sActiveGraphic = getString(R.string.Gewicht);

		ImageButton btnFilter = (ImageButton) findViewById(R.id.btnFilter);
		Functions.setButtonFilterLogic(btnFilter, this, this);

		Button btnFilterPrev = (Button) findViewById(R.id.btnFilterPrev);
		btnFilterPrev.setText("<");
		Functions.setButtonFilterPrevLogic(btnFilterPrev, this, this);

		Button btnFilterNext = (Button) findViewById(R.id.btnFilterNext);
		btnFilterNext.setText(">");
		Functions.setButtonFilterNextLogic(btnFilterNext, this, this);

		ImageButton btnMail = (ImageButton) findViewById(R.id.btnMail);
		// In the ILOSEWEIGHT build the CSV mail export is hidden, and otherwise its clicks go to
		// onClick.
		if (Global.vVersion == Global.VERSION.ILOSEWEIGHT)
			btnMail.setVisibility(View.GONE);
		else
			btnMail.setOnClickListener(this);

		btnListe = (ImageButton) findViewById(R.id.btnListe);
		btnListe.setOnClickListener(this);

		btnGrafik = (ImageButton) findViewById(R.id.btnGrafik);
		btnGrafik.setOnClickListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.spGraphics);
		// The text of these entries becomes sActiveGraphic when selected, so each one must equal
		// one of the strings setData tests, or no value is picked and every point is dropped.
		List<String> list = new ArrayList<String>();

		list.add(getString(R.string.Gewicht));
		list.add(getString(R.string.BMI));
		list.add(getString(R.string.Fettanteil));
		list.add(getString(R.string.Wasseranteil));
		list.add(getString(R.string.Muskelanteil));
		list.add(getString(R.string.Knochenanteil));
		list.add(getString(R.string.Taillenumfang));
		list.add(getString(R.string.Hueftumfang));
		list.add(getString(R.string.WHR));
		list.add(getString(R.string.Oberarmumfang));
		list.add(getString(R.string.Oberschenkelumfang));
		list.add(getString(R.string.Brustumfang));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
				TextView txt = (TextView) view;
				// setData runs whatever mode is active, so in list mode a change of measure also
				// rebuilds the list.
				sActiveGraphic = (String) txt.getText();
				setData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Fills the title and filter label before any data is loaded.
		setContents();

		mListView = (ExpandableListView) findViewById(R.id.lv_allweights);
		// The list stays hidden and the loading text stays visible until setData fills the adapter
		// and swaps them.
		mListView.setVisibility(ExpandableListView.INVISIBLE);

		tvLoading = (TextView) findViewById(R.id.tvWaiting);
		tvLoading.setVisibility(ExpandableListView.VISIBLE);

		mListView.setGroupIndicator(null);

		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<OneWeight>>();

		// The adapter is created once and keeps a back reference to this activity, and later loads
		// only refill its lists.
		listAdapter = new WeightListAdapter(WeightsActivity.this, listDataHeader, listDataChild);
		listAdapter.wa = this;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the hardware back key through the same method as the on-screen back control, so
		// the reverse slide animation and finish apply.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed(null);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes a View so it can also act as a click handler, and it tints the back image grey before
	 * the activity finishes.
	 */
	public void onBackPressed(View view) {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		ImageView iv = (ImageView) findViewById(R.id.ivBackButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));
		finish();
	}

	/**
	 * Tints the plus image grey, which onStart resets to transparent, and opens the editor with a
	 * new record prefilled from the last one, passed through the editor's static fields.
	 */
	public void onPlusPressed(View view) {
		ImageView iv = (ImageView) findViewById(R.id.ivPlusButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));
		Intent intent;
		intent = new Intent(this, WeightEditActivity.class);
		WeightEditActivity.ow = Global.aw.createNewOneWeightFromLastOneWeight();
		WeightEditActivity.wa = this;
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Undoes the grey highlight that onPlusPressed applied, once this screen is visible again.
		ImageView iv = (ImageView) findViewById(R.id.ivPlusButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));

		// A full query happens only while bDoReloadData is true, and otherwise the adapter just
		// redraws from its current lists.
		if (bDoReloadData)
			setData();
		else
			actData();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Puts the shared status text back to its default when this screen is no longer visible.
		Global.tvStatusText.setText(Global.defaultStatusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.weights_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int viewId = item.getItemId();
		switch (viewId) {
		// Does the same as onPlusPressed but without tinting the plus image.
		case R.id.action_plus:
			intent = new Intent(this, WeightEditActivity.class);
			WeightEditActivity.ow = Global.aw.createNewOneWeightFromLastOneWeight();
			WeightEditActivity.wa = this;
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		// Compares the clicked view with each button looked up by id, in three separate checks, so
		// more than one branch could run only if the ids shared a view.
		if (v.equals((ImageButton) findViewById(R.id.btnMail))) {

			// Create the text message with a string
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setType("plain/text");

			DateFormat df = DateFormat.getDateInstance();
			// The subject is the export header followed by "<from> - <to> <weight label> CSV
			// Format", using the global filter dates in the default date format, and the body is
			// the CSV text from Global.aw.getDataAsCSV.
			String sZeit = String.format("%s - %s %s", df.format(Global.pDateFilterFrom), df.format(Global.pDateFilterTo), getResources().getString(R.string.Gewicht));

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.iBodyDatenExportHeader) + " " + sZeit + " CSV Format");
			sendIntent.putExtra(Intent.EXTRA_TEXT, Global.aw.getDataAsCSV(this));
			// A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email
			// addresses.
			sendIntent.setData(Uri.parse("mailto:"));
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));

		}

		// Switches to the chart: swaps the active and disabled icons, hides the list, clears
		// bListeVisible so setData takes the graph branch, then draws.
		if (v.equals((ImageButton) findViewById(R.id.btnGrafik))) {
			btnGrafik.setImageDrawable(getResources().getDrawable(R.drawable.grafik));
			btnListe.setImageDrawable(getResources().getDrawable(R.drawable.liste_disabled));
			mListView.setVisibility(View.GONE);
			mGrafikView.setVisibility(View.VISIBLE);
			bListeVisible = false;
			setData();
		}

		// Switches back to the list, the reverse of the graph branch, and reloads the list data.
		if (v.equals((ImageButton) findViewById(R.id.btnListe))) {
			btnGrafik.setImageDrawable(getResources().getDrawable(R.drawable.grafik_disabled));
			btnListe.setImageDrawable(getResources().getDrawable(R.drawable.liste));
			mListView.setVisibility(View.VISIBLE);
			mGrafikView.setVisibility(View.GONE);
			bListeVisible = true;
			setData();
		}

	}

	public void actData() {
		// Redraws the list from the lists the adapter already holds, without querying the
		// database.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates only the title and the filter controls from the global filter, so it can run before
	 * any data is loaded.
	 */
	public void setContents() {
		// Anzeigen der Inhalte ohne die Daten laden zu müssen

		this.setTitle(R.string.Gewicht);

		DateFormat df = DateFormat.getDateInstance();

		TextView tvFilter = (TextView) findViewById(R.id.tvFilter);
		// %n puts the from date and the to date on two lines of the label.
		tvFilter.setText(String.format("%s%n%s", df.format(Global.pDateFilterFrom), df.format(Global.pDateFilterTo)));

		Button btnFilterPrev = (Button) findViewById(R.id.btnFilterPrev);
		Button btnFilterNext = (Button) findViewById(R.id.btnFilterNext);
		// The previous and next arrows and the date label are visible for every filter kind except
		// FREEFILTER.
		if (Global.pFilterKind != Constants.TIMEFILTER.FREEFILTER.ordinal()) {
			btnFilterNext.setVisibility(View.VISIBLE);
			btnFilterPrev.setVisibility(View.VISIBLE);
			tvFilter.setVisibility(View.VISIBLE);
		} else {
			btnFilterNext.setVisibility(View.INVISIBLE);
			btnFilterPrev.setVisibility(View.INVISIBLE);
			tvFilter.setVisibility(View.INVISIBLE);

		}

	}

	public void setData() {
		if (bListeVisible) { // Jetzt die Daten korrekt laden
			// preparing list data
			listDataHeader.clear();
			listDataChild.clear();

			// Filters by weight entity and active user, with ZTIDATE in Unix seconds (getTime
			// divided by 1000) between Functions.firstDayOfMonth of the from date and
			// Functions.lastDayOfMonth of the to date, while the graph branch uses the filter
			// dates unchanged.
			String sSQL = "Z_ENT = " + (int) Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser + " AND " + String.format("(%s >= %d AND %s <= %d)",
					"ZTIDATE", Functions.firstDayOfMonth(Global.pDateFilterFrom).getTime() / 1000, "ZTIDATE",
					Functions.lastDayOfMonth(Global.pDateFilterTo).getTime() / 1000);

			// Turns each ZTIDATE into a local "MM-YYYY" string, where %% escapes the percent signs
			// for String.format, and groups on it to get one row per month; substr(...,4,4) takes
			// YYYY and substr(...,1,2) takes MM, so months sort by year, then month, ascending.
			String sAllQuery = String.format(
					"select strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime')) AS %s, z_pk as _id " + "FROM (SELECT * FROM %s WHERE %s) " + "GROUP BY %s "
							+ "order by substr(%s,4,4) ASC," + "substr(%s,1,2) ASC;", "MONTH_YEAR",
					"ZALL", sSQL, "MONTH_YEAR", "MONTH_YEAR", "MONTH_YEAR");

			Cursor cursor = DataBaseHelper.db.rawQuery(sAllQuery, null);
			String sText = "";
			if (cursor != null) {
				if (cursor.moveToFirst())
					do {
						sText = cursor.getString(0);
						// Inserting each header at index 0 reverses the ascending query order, so
						// the newest month ends up at the top of the list.
						listDataHeader.add(0, ConvertMonthYear(sText).toUpperCase());
						// get the child data
						String sChildSQL = "select %s FROM (SELECT * FROM %s WHERE %s AND " + "strftime('%%m-%%Y', datetime(ztidate, 'unixepoch', 'localtime'))='%s') "
								+ "order by %s DESC;";

						String sQuery = String.format(sChildSQL, "Z_PK", "ZALL", sSQL, sText, "ZTIDATE");
						Cursor c = DataBaseHelper.db.rawQuery(sQuery, null);

						List<OneWeight> weightlist = new ArrayList<OneWeight>();

						if (c != null) {
							if (c.moveToFirst())
								do {
									// Each key is loaded into a full record, one loadOneWeight
									// call per row.
									weightlist.add(Global.aw.loadOneWeight(c.getInt(0)));
								} while (c.moveToNext());
							c.close();
						}
						// get(0) is the header inserted in this same iteration, so each month's
						// records are stored under their own converted header.
						listDataChild.put(listDataHeader.get(0), weightlist); // Header,
																				// weightlist
					} while (cursor.moveToNext());
				cursor.close();
			}

			mListView.setSelectionAfterHeaderView();
			// The adapter is attached only after both lists are refilled, so the groups and
			// children it reports are complete.
			mListView.setAdapter(listAdapter);
			mListView.setVisibility(View.VISIBLE);
			tvLoading.setVisibility(View.INVISIBLE);

			mListView.setGroupIndicator(null);
			mListView.setSelectionAfterHeaderView();
			// Expands every month so all records are visible without tapping.
			for (int i = 0; i < listAdapter.getGroupCount(); i++)
				mListView.expandGroup(i);
			// Listview group click listener
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				// Returning true consumes header clicks, so groups cannot be collapsed.
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Jeder Click auf einen Header wird nichts gemacht
					return true;

				}
			});

			// Listview on child click listener
			mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					Intent intent;
					intent = new Intent(WeightsActivity.this, WeightEditActivity.class);
					// The child id reported by the adapter is used as the record key for
					// loadOneWeight, and the loaded record is handed to the editor.
					WeightEditActivity.ow = Global.aw.loadOneWeight((int) id);
					WeightEditActivity.wa = WeightsActivity.this;
					startActivity(intent);
					return false;
				}

			});

		} else {
			// The chart uses the filter dates as they are, converted from milliseconds to seconds,
			// not widened to whole months.
			String sSQL = "Z_ENT = " + (int) Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser + " AND "
					+ String.format("(%s >= %d AND %s <= %d)", "ZTIDATE", Global.pDateFilterFrom.getTime() / 1000, "ZTIDATE",
							Global.pDateFilterTo.getTime() / 1000);

			// Jetzt die Daten korrekt laden

			Cursor cursor = DataBaseHelper.db.query("ZALL", new String[] { "Z_PK" }, sSQL, null, null, null,
					String.format("%s ASC", "ZTIDATE"));

			List<Date> dates = new ArrayList<Date>();
			List<Number> xvalues = new ArrayList<Number>();
			List<Number> yvalues = new ArrayList<Number>();

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						OneWeight ow = Global.aw.loadOneWeight(cursor.getInt(0));

						// dWert stays 0 when no branch below matches the current measure and
						// settings, and such records are left out of the chart.
						double dWert = 0d;

						if (sActiveGraphic.equals(getString(R.string.Gewicht)))
							if (Global.so.pWeightUnit == Constants.KG)
								dWert = ow.getWeightvalueinKG();
							else if (Global.so.pWeightUnit == Constants.POUND)
								dWert = ow.getWeightvalueinPound();
							else if (Global.so.pWeightUnit == Constants.STONES)
								dWert = ow.getWeightvalueinPound() / 14;

						if (sActiveGraphic.equals(getString(R.string.BMI)))
							dWert = ow.getBmiAsDouble();

						// Absolute fat has only kg and lb branches, so with the STONES unit dWert
						// stays 0 and the point is skipped, and the same holds for water, muscle
						// and bones.
						if (sActiveGraphic.equals(getString(R.string.Fettanteil)))
							if (Global.so.pFatEntry == Constants.ABSOLUTE) {
								if (Global.so.pWeightUnit == Constants.KG)
									dWert = ow.getFatAbsoluteinkg();
								else if (Global.so.pWeightUnit == Constants.POUND)
									dWert = ow.getFatAbsoluteinlb();
							} else if (Global.so.pFatEntry == Constants.RELATIVE)
								dWert = ow.getFatRelativeinProzent();

						if (sActiveGraphic.equals(getString(R.string.Wasseranteil)))
							if (Global.so.pWaterEntry == Constants.ABSOLUTE) {
								if (Global.so.pWeightUnit == Constants.KG)
									dWert = ow.getWaterAbsoluteinkg();
								else if (Global.so.pWeightUnit == Constants.POUND)
									dWert = ow.getWaterAbsoluteinlb();
							} else if (Global.so.pWaterEntry == Constants.RELATIVE)
								dWert = ow.getWaterRelativeinProzent();

						if (sActiveGraphic.equals(getString(R.string.Muskelanteil)))
							if (Global.so.pMuscleEntry == Constants.ABSOLUTE) {
								if (Global.so.pWeightUnit == Constants.KG)
									dWert = ow.getMusclesAbsoluteinkg();
								else if (Global.so.pWeightUnit == Constants.POUND)
									dWert = ow.getMusclesAbsoluteinlb();
							} else if (Global.so.pMuscleEntry == Constants.RELATIVE)
								dWert = ow.getMusclesRelativeinProzent();

						if (sActiveGraphic.equals(getString(R.string.Knochenanteil)))
							if (Global.so.pBonesEntry == Constants.ABSOLUTE) {
								if (Global.so.pWeightUnit == Constants.KG)
									dWert = ow.getBonesAbsoluteinkg();
								else if (Global.so.pWeightUnit == Constants.POUND)
									dWert = ow.getBonesAbsoluteinlb();
							} else if (Global.so.pBonesEntry == Constants.RELATIVE)
								dWert = ow.getBonesRelativeinProzent();

						if (sActiveGraphic.equals(getString(R.string.Taillenumfang)))
							if (Global.so.pUnits == Constants.METRIC)
								dWert = ow.getWaistinCM();
							else if (Global.so.pUnits == Constants.IMPERIAL)
								dWert = ow.getWaistinInch();

						if (sActiveGraphic.equals(getString(R.string.Hueftumfang)))
							if (Global.so.pUnits == Constants.METRIC)
								dWert = ow.getHipinCM();
							else if (Global.so.pUnits == Constants.IMPERIAL)
								dWert = ow.getHipinInch();

						if (sActiveGraphic.equals(getString(R.string.WHR)))
							dWert = ow.getWHRAsDouble();

						if (sActiveGraphic.equals(getString(R.string.Oberarmumfang)))
							if (Global.so.pUnits == Constants.METRIC)
								dWert = ow.getArminCM();
							else if (Global.so.pUnits == Constants.IMPERIAL)
								dWert = ow.getArminInch();

						if (sActiveGraphic.equals(getString(R.string.Oberschenkelumfang)))
							if (Global.so.pUnits == Constants.METRIC)
								dWert = ow.getLeginCM();
							else if (Global.so.pUnits == Constants.IMPERIAL)
								dWert = ow.getLeginInch();

						if (sActiveGraphic.equals(getString(R.string.Brustumfang)))
							if (Global.so.pUnits == Constants.METRIC)
								dWert = ow.getBreastinCM();
							else if (Global.so.pUnits == Constants.IMPERIAL)
								dWert = ow.getBreastinInch();

						// Zero is treated as no reading, so records without the selected measure
						// leave no point and do not pull the line down to 0.
						if (dWert != 0) {
							yvalues.add(dWert);
							dates.add(ow.getDateAsDate());
							// The bottom-axis formatter below multiplies x by 1000 to get a Date,
							// so these x values are read as Unix seconds.
							xvalues.add(ow.getDateAsDouble());
						}

					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// Daten in Array für Plotter kopieren
			XYSeries series1 = new SimpleXYSeries(xvalues, yvalues, "");
			// Removes the series added by the previous call, since setData runs again on every
			// measure or mode change.
			plot.clear();
			if (series1.size() > 0) {
				plot.setVisibility(View.VISIBLE);
				// background and grid line colors
				plot.getBackgroundPaint().setColor(Color.WHITE);
				plot.getGraph().getDomainGridLinePaint().setColor(Color.BLACK);
				plot.getGraph().getRangeGridLinePaint().setColor(Color.BLACK);
				plot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);

				// The BMI bands are added only when the label equals the literal "BMI", not
				// getString(R.string.BMI), so they depend on that resource text.
				if (sActiveGraphic.equals("BMI")) {
					// Every colour is 0, which is transparent, so the helper series draws nothing
					// of its own and only carries the background regions attached to it below.
					LineAndPointFormatter lineAndPointFormatter_horizontal_BMI_all_over = new LineAndPointFormatter(0, 0, 0, new PointLabelFormatter(0));
					LineAndPointFormatter lineAndPointFormatter_unterergrenze_trennlinie = new LineAndPointFormatter(0, 0, 0, new PointLabelFormatter(0));
					LineAndPointFormatter lineAndPointFormatter_untergewicht = new LineAndPointFormatter(0, 0, 0, new PointLabelFormatter(0));
					LineAndPointFormatter lineAndPointFormatter_normalgewicht = new LineAndPointFormatter(0, 0, 0, new PointLabelFormatter(0));
					LineAndPointFormatter lineAndPointFormatter_uebergewicht = new LineAndPointFormatter(0, 0, 0, new PointLabelFormatter(0));

					// The largest y value sets the height of the helper line, which runs from the
					// first to the last x of the data.
					float fMaxValue = 0;
					for (int i = 0; i < yvalues.size(); i++) {
						if (yvalues.get(i).floatValue() > fMaxValue)
							fMaxValue = yvalues.get(i).floatValue();
					}

					if (series1.size() > 0) {
						Number[] MinMaxX = new Number[] { series1.getX(0), series1.getX(series1.size() - 1) };
						Number[] y = new Number[] { fMaxValue, fMaxValue };

						// The normal range defaults to 18.5 to 25; with WHO, an age of 0 keeps it,
						// ages above 25 step up by decade (age 40 gives 21 to 26, above 65 gives
						// 24 to 29) and other ages give 19 to 24; with DGE, females get 19 to 24,
						// males 20 to 25, and other gender values keep the default.
						float fUntergrenzeNormalgewicht = 18.5f;
						float fObergrenzeNormalgewicht = 25f;
						if (Global.so.pBMI_Kind == Constants.BMI_KIND_WHO) {
							if (Global.so.getAgeOfUser() == 0) {
								fUntergrenzeNormalgewicht = 18.5f;
								fObergrenzeNormalgewicht = 25f;
							} else if (Global.so.getAgeOfUser() > 25) {
								if (Global.so.getAgeOfUser() > 25 && Global.so.getAgeOfUser() <= 35) {
									fUntergrenzeNormalgewicht = 20f;
									fObergrenzeNormalgewicht = 25f;
								} else if (Global.so.getAgeOfUser() > 35 && Global.so.getAgeOfUser() <= 45) {
									fUntergrenzeNormalgewicht = 21f;
									fObergrenzeNormalgewicht = 26f;
								} else if (Global.so.getAgeOfUser() > 45 && Global.so.getAgeOfUser() <= 55) {
									fUntergrenzeNormalgewicht = 22f;
									fObergrenzeNormalgewicht = 27f;
								} else if (Global.so.getAgeOfUser() > 55 && Global.so.getAgeOfUser() <= 65) {
									fUntergrenzeNormalgewicht = 23f;
									fObergrenzeNormalgewicht = 28f;
								} else if (Global.so.getAgeOfUser() > 65) {
									fUntergrenzeNormalgewicht = 24f;
									fObergrenzeNormalgewicht = 29f;
								}
							} else {
								fUntergrenzeNormalgewicht = 19f;
								fObergrenzeNormalgewicht = 24f;
							}
						} else {
							if (Global.so.pBMI_Kind == Constants.BMI_KIND_DGE) {
								if (Global.so.pGender == Constants.GENDER_FEMALE) {
									fUntergrenzeNormalgewicht = 19f;
									fObergrenzeNormalgewicht = 24f;
								} else if (Global.so.pGender == Constants.GENDER_MALE) {
									fUntergrenzeNormalgewicht = 20f;
									fObergrenzeNormalgewicht = 25f;
								}
							}
						}
						// BMI ranges as colored regions

						XYRegionFormatter xYRegionFormatter_untergewicht = new XYRegionFormatter(Color.YELLOW);
						xYRegionFormatter_untergewicht.getPaint().setAlpha(75);
						lineAndPointFormatter_horizontal_BMI_all_over.addRegion(new RectRegion(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, fUntergrenzeNormalgewicht, ""),
								xYRegionFormatter_untergewicht);

						XYRegionFormatter xYRegionFormatter_normalgewicht = new XYRegionFormatter(Color.GREEN);
						xYRegionFormatter_normalgewicht.getPaint().setAlpha(75);
						lineAndPointFormatter_horizontal_BMI_all_over.addRegion(
								new RectRegion(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, fUntergrenzeNormalgewicht, fObergrenzeNormalgewicht, ""), xYRegionFormatter_normalgewicht);

						XYRegionFormatter xYRegionFormatter_uebergewicht = new XYRegionFormatter(Color.YELLOW);
						xYRegionFormatter_uebergewicht.getPaint().setAlpha(75);
						lineAndPointFormatter_horizontal_BMI_all_over.addRegion(
								new RectRegion(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, fObergrenzeNormalgewicht, 30f, ""), xYRegionFormatter_uebergewicht);

						XYRegionFormatter xYRegionFormatter_adipositas1 = new XYRegionFormatter(Color.RED);
						xYRegionFormatter_adipositas1.getPaint().setAlpha(75);
						lineAndPointFormatter_horizontal_BMI_all_over.addRegion(new RectRegion(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 30f, 40f, ""), xYRegionFormatter_adipositas1);

						XYRegionFormatter xYRegionFormatter_adipositas2 = new XYRegionFormatter(Color.rgb(124, 12, 12));
						xYRegionFormatter_adipositas2.getPaint().setAlpha(75);
						lineAndPointFormatter_horizontal_BMI_all_over.addRegion(new RectRegion(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 40f, Double.POSITIVE_INFINITY, ""),
								xYRegionFormatter_adipositas2);

						SimpleXYSeries horizontal_line_unterer_rand = new SimpleXYSeries(Arrays.asList(MinMaxX), Arrays.asList(y), "");
						plot.addSeries(horizontal_line_unterer_rand, lineAndPointFormatter_horizontal_BMI_all_over);
					}
				}
				// the measured values
				final LineAndPointFormatter l = new LineAndPointFormatter(getResources().getColor(R.color.textcolor_darkgrey), Color.RED, null, null);
				plot.addSeries(series1, l);
				plot.setTitle("");
				// The left axis shows one decimal by default, and the BMI and WHR branches below
				// switch it to two.
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.0"));

				// Each axis label uses the same unit settings as the value chosen above, so the
				// unit shown matches the plotted numbers, and a setting with no matching branch
				// keeps the previous label.
				if (sActiveGraphic.equals(getString(R.string.Gewicht)))
					if (Global.so.pWeightUnit == Constants.KG)
						plot.setRangeLabel(String.format("%s %s kg", getString(R.string.Gewicht), getString(R.string.In)));
					else if (Global.so.pWeightUnit == Constants.POUND)
						plot.setRangeLabel(String.format("%s %s lb", getString(R.string.Gewicht), getString(R.string.In)));
					else if (Global.so.pWeightUnit == Constants.STONES)
						plot.setRangeLabel(String.format("%s %s st", getString(R.string.Gewicht), getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.BMI))) {
					plot.setRangeLabel(getString(R.string.BMI));
					plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.00"));
				}

				if (sActiveGraphic.equals(getString(R.string.Fettanteil)))
					if (Global.so.pFatEntry == Constants.ABSOLUTE) {
						if (Global.so.pWeightUnit == Constants.KG)
							plot.setRangeLabel(String.format("%s %s kg", sActiveGraphic, getString(R.string.In)));
						else if (Global.so.pWeightUnit == Constants.POUND)
							plot.setRangeLabel(String.format("%s %s lb", sActiveGraphic, getString(R.string.In)));
					} else if (Global.so.pFatEntry == Constants.RELATIVE)
						plot.setRangeLabel(String.format("%s %s %%", sActiveGraphic, getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.Wasseranteil)))
					if (Global.so.pWaterEntry == Constants.ABSOLUTE) {
						if (Global.so.pWeightUnit == Constants.KG)
							plot.setRangeLabel(String.format("%s %s kg", sActiveGraphic, getString(R.string.In)));
						else if (Global.so.pWeightUnit == Constants.POUND)
							plot.setRangeLabel(String.format("%s %s lb", sActiveGraphic, getString(R.string.In)));
					} else if (Global.so.pWaterEntry == Constants.RELATIVE)
						plot.setRangeLabel(String.format("%s %s %%", sActiveGraphic, getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.Muskelanteil)))
					if (Global.so.pMuscleEntry == Constants.ABSOLUTE) {
						if (Global.so.pWeightUnit == Constants.KG)
							plot.setRangeLabel(String.format("%s %s kg", sActiveGraphic, getString(R.string.In)));
						else if (Global.so.pWeightUnit == Constants.POUND)
							plot.setRangeLabel(String.format("%s %s lb", sActiveGraphic, getString(R.string.In)));
					} else if (Global.so.pMuscleEntry == Constants.RELATIVE)
						plot.setRangeLabel(String.format("%s %s %%", sActiveGraphic, getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.Knochenanteil)))
					if (Global.so.pBonesEntry == Constants.ABSOLUTE) {
						if (Global.so.pWeightUnit == Constants.KG)
							plot.setRangeLabel(String.format("%s %s kg", sActiveGraphic, getString(R.string.In)));
						else if (Global.so.pWeightUnit == Constants.POUND)
							plot.setRangeLabel(String.format("%s %s lb", sActiveGraphic, getString(R.string.In)));
					} else if (Global.so.pBonesEntry == Constants.RELATIVE)
						plot.setRangeLabel(String.format("%s %s %%", sActiveGraphic, getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.Taillenumfang)) || sActiveGraphic.equals(getString(R.string.Hueftumfang))
						|| sActiveGraphic.equals(getString(R.string.Oberarmumfang)) || sActiveGraphic.equals(getString(R.string.Oberschenkelumfang))
						|| sActiveGraphic.equals(getString(R.string.Brustumfang)))
					if (Global.so.pUnits == Constants.METRIC)
						plot.setRangeLabel(String.format("%s %s cm", sActiveGraphic, getString(R.string.In)));
					else if (Global.so.pUnits == Constants.IMPERIAL)
						plot.setRangeLabel(String.format("%s %s inch", sActiveGraphic, getString(R.string.In)));

				if (sActiveGraphic.equals(getString(R.string.WHR))) {
					plot.setRangeLabel("WHR");
					plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.00"));
				}

				// Replaces the white background set above with the header colour.
				plot.getBackgroundPaint().setColor(getResources().getColor(R.color.bgcolor_header));

				// Turns each x value, in seconds, into a "dd.MM.yy" label; parseObject returns
				// null because the axis only needs formatting.
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {

					private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

					@Override
					public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
						long timestamp = ((Number) object).longValue() * 1000;
						Date date = new Date(timestamp);
						return dateFormat.format(date, buffer, field);
					}

					@Override
					public Object parseObject(String string, ParsePosition position) {
						return null;
					}
				});

				plot.getLegend().setVisible(false);
				plot.redraw();
			} else {
				// With no nonzero values the plot is hidden instead of drawing empty axes.
				plot.setVisibility(View.INVISIBLE);
			}
		}
		// Cleared after either branch, so later onStart calls only refresh the adapter.
		bDoReloadData = false;

	}

	/**
	 * Turns "MM-YYYY" into "YYYY MMMM" by prefixing day 01, parsing it as "dd-MM-yyyy" and
	 * formatting it with the full localized month name in upper case; if parsing fails, date keeps
	 * the current time, so the header shows the current month.
	 */
	private String ConvertMonthYear(String sDate) {
		String sDateResult = "01-" + sDate;
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		try {
			date = dateFormat.parse(sDateResult);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sDateResult = (String) android.text.format.DateFormat.format("yyyy MMMM", date).toString().toUpperCase();
		return sDateResult;
	}
}

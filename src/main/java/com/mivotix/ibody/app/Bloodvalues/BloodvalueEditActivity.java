/*
 * Edits one blood-value record held in the static field ob. setContents builds a column of
 * tappable rows, one per measurement. onClick opens a date/time dialog, a comment dialog, a
 * two-wheel number picker or a delete confirmation for the tapped row. The picker's OK goes
 * through actValue into ob, and each accepted edit rebuilds the rows. ob and wa must be set before
 * onStart, since setContents reads ob without a null check and leaving the screen writes to wa.
 * Leaving through back or save stores ob with Global.ab unless it was deleted, then sets wa's
 * reload flag.
 */
package com.mivotix.ibody.app.Bloodvalues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BloodvalueEditActivity extends Activity implements OnClickListener
{
	/**
	 * Each constant's ordinal is the view id of its row and the ID passed to showNumberPickerFor
	 * and actValue, so reordering the constants changes every id used by onClick and actValue.
	 */
	private enum MODES
	{
		DATUM, BLOODSUGAR, CHOLESTEROL, DIASTOL, HDL, LACTATE, LDL, PULSE, SO2, SYSTOL, TEMPERATURE, TRIGLYCERIDE, KOMMENTAR, LOESCHEN
	};

	/**
	 * The record being edited. Every dialog changes it in place, and it is only written to storage
	 * in onSavePressed.
	 */
	public static OneBloodValue		ob;
	/**
	 * The list screen that opened this one. Only its bDoReloadData and nAnzRecordsInChild are used
	 * here.
	 */
	public static BloodvaluesActivity	wa;
	/**
	 * The current instance, set in onCreate. The anonymous dialog listeners call setContents,
	 * actValue and finish through it.
	 */
	public static BloodvalueEditActivity	bea;
	private int												mYear;
	private int												mMonth;
	private int												mDay;
	/**
	 * Static, so it must be reset in onCreate. It is true only after a delete in this screen, and
	 * then both the save in onSavePressed and the toast cancel in onDestroy are skipped.
	 */
	public static Boolean							bDoNotSaveCauseDeleted;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bloodvalue_edit);
		// Locks the screen to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// The save icon starts transparent and is turned grey in onSavePressed as feedback on
		// leaving.
		ImageView iv = (ImageView)findViewById(R.id.ivSaveButton);
		if (iv!=null) iv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));

		// Resets the flag, because a delete on an earlier instance would otherwise leave it true
		// and block saving here.
		bDoNotSaveCauseDeleted = false;
		bea = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key goes through the View-argument overload so leaving always saves. Passing
		// null is harmless because onSavePressed never reads its argument.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// save data
			this.onBackPressed(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes a View so it has the signature of a click handler. It adds nothing beyond forwarding
	 * to onSavePressed.
	 */
	public void onBackPressed(View v)
	{
		// save data
		onSavePressed(v);
	}

	public void onSavePressed(View v)
	{
		// Unlike onCreate there is no null check here, so the layout must contain ivSaveButton.
		ImageView iv = (ImageView)findViewById(R.id.ivSaveButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));

		// Activity.onBackPressed starts closing the screen, but the lines after it still run in
		// this same call, so the save and the flag update below still happen.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

		// After a delete the record no longer exists, so saving it here is skipped.
		if (!bDoNotSaveCauseDeleted)
			Global.ab.saveOneBloodvalue(ob);
		// The list is reloaded only when wa reports no records in the child. For example, a count
		// of 3 sets the flag to false and a count of 0 sets it to true.
		wa.bDoReloadData = (wa.nAnzRecordsInChild != 0) ? false : true;
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilding on every start keeps the rows in step with ob, including when the screen
		// returns to the foreground.
		setContents();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// This cancels a toast stored in Global.mainToast when the screen is destroyed, unless the
		// record was just deleted, so that the delete notice stays visible.
		if (Global.mainToast != null && !bDoNotSaveCauseDeleted)
			Global.mainToast.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Rebuilds every row from the current state of ob and is called again after each accepted
	 * edit. The order is date, systolic, diastolic, pulse if enabled, then either the lite notice
	 * or up to eight optional fields, each shown only if enabled, and finally comment and delete.
	 */
	protected void setContents()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.we_base_layout);
		// Without clearing first, each rebuild would append a second copy of every row.
		ll.removeAllViews();

		LayoutInflater li = LayoutInflater.from(this);
		// Passing ll with attachToRoot false applies the parent's layout params while leaving the
		// actual attach to addView.
		Button btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
		btn.setText(Html.fromHtml(getEntry(getString(R.string.Datum), ob.getDateAsString())));
		// Using the ordinal as id lets onClick tell which measurement was tapped.
		btn.setId(MODES.DATUM.ordinal());
		btn.setOnClickListener(this);
		ll.addView(btn);

		btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
		btn.setText(Html.fromHtml(getEntry(getString(R.string.Systolisch), ob.getSystolConverted())));
		btn.setId(MODES.SYSTOL.ordinal());
		btn.setOnClickListener(this);
		ll.addView(btn);

		btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
		btn.setText(Html.fromHtml(getEntry(getString(R.string.Diastolisch), ob.getDiastolConverted())));
		btn.setId(MODES.DIASTOL.ordinal());
		btn.setOnClickListener(this);
		ll.addView(btn);

		// Optional rows appear only when Global.ab reports the matching GRAPHICMODES field as
		// enabled.
		if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal()))
		{
			btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
			btn.setText(Html.fromHtml(getEntry(getString(R.string.Puls), ob.getPulseConverted())));
			btn.setId(MODES.PULSE.ordinal());
			btn.setOnClickListener(this);
			ll.addView(btn);
		}
		TextView tv;


		// In the lite build the eight optional fields are replaced by a plain notice that has no
		// id or click listener.
		if (Global.isLiteVersion)
		{
			tv = (TextView)li.inflate(R.layout.theme_details_without_arrow, (ViewGroup)ll, false);
			tv.setText(getString(R.string.LiteInfoBloodvalues));
			tv.setPadding(35, 10, 25, 10);
			tv.setTextColor(getResources().getColor(R.color.textcolor_white));
			ll.addView(tv);
		}
		else
		{

			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Blutzucker), ob.getBloodsugarConverted())));
				btn.setId(MODES.BLOODSUGAR.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Gesamtcholesterin), ob.getCholesterolConverted())));
				btn.setId(MODES.CHOLESTEROL.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.HDL_Cholesterin), ob.getHdlConverted())));
				btn.setId(MODES.HDL.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.LDL_Cholesterin), ob.getLdlConverted())));
				btn.setId(MODES.LDL.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Koerpertemperatur), ob.getTemperatureConverted())));
				btn.setId(MODES.TEMPERATURE.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Laktat), ob.getLactateConverted())));
				btn.setId(MODES.LACTATE.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}

			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Triglyceride), ob.getTriglycerideConverted())));
				btn.setId(MODES.TRIGLYCERIDE.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}

			if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal()))
			{
				btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
				btn.setText(Html.fromHtml(getEntry(getString(R.string.Sauerstoffsaettigung), ob.getSo2Converted())));
				btn.setId(MODES.SO2.ordinal());
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
		}

		btn = (Button)li.inflate(R.layout.theme_details, (ViewGroup)ll, false);
		btn.setText(Html.fromHtml(getEntry(getString(R.string.Kommentar), ob.getComment())));
		btn.setId(MODES.KOMMENTAR.ordinal());
		btn.setOnClickListener(this);
		ll.addView(btn);

		// The delete row uses the layout without an arrow and red text so it stands apart from the
		// editable rows.
		btn = (Button)li.inflate(R.layout.theme_details_without_arrow, (ViewGroup)ll, false);
		btn.setText(Html.fromHtml(getEntry(getString(R.string.Eintrag_loeschen), getString(R.string.Eintrag_loeschen_subtext))));
		btn.setId(MODES.LOESCHEN.ordinal());
		btn.setOnClickListener(this);
		btn.setTextColor(getResources().getColor(R.color.textcolor_red));
		
		ll.addView(btn);
	}

	/**
	 * Returns HTML with the header, a line break, three non-breaking spaces, then the subtext in a
	 * small font coloured with textcolor2. setContents passes the result to Html.fromHtml.
	 */
	private String getEntry(String strHeader, String strSubtext)
	{
		String RetVal = "";

		String stylePattern = "<font color=\"#%s\"><small>%s</small></font>";
		int color = getResources().getColor(R.color.textcolor2);

		// %X prints the ARGB int in hex and substring(2) drops the alpha byte. For example,
		// 0xFF808080 becomes "FF808080" and then "808080". This expects eight hex digits, that is
		// an alpha of at least 0x10.
		String web = String.format("%X", color);
		web = web.substring(2);

		RetVal = String.format("%s<br>&nbsp;&nbsp;&nbsp;" + stylePattern, strHeader, web, strSubtext);

		return RetVal;
	}

	/**
	 * Dispatches on the row id. Date and comment open their own dialogs and delete opens a
	 * confirmation. Every other row opens showNumberPickerFor with a count of whole values, four
	 * shortcut values and the current value, so systolic, diastolic and pulse allow 0 to 349 and
	 * SO2 allows 0 to 99.
	 */
	@Override
	public void onClick(View v)
	{
	
		if (v.getId() == MODES.DATUM.ordinal())
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(ob.getDateAsDate());
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);

			final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			final DatePicker datePicker = (DatePicker)dialogView.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.time_picker);

			// Hour and minute are read as well, so both pickers open on ob's full date and time.
			Calendar ca = Calendar.getInstance();
			ca.setTime(ob.getDateAsDate());
			int year = ca.get(Calendar.YEAR);
			int month = ca.get(Calendar.MONTH);
			int day = ca.get(Calendar.DAY_OF_MONTH);
			int hour = ca.get(Calendar.HOUR_OF_DAY);
			int minute = ca.get(Calendar.MINUTE);

			datePicker.updateDate(year, month, day);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			// Uses 24-hour mode so no AM/PM selector is needed.
			timePicker.setIs24HourView(true);

			// Only this button in the layout writes to ob. The dialog has no buttons of its own,
			// so closing it any other way leaves the date unchanged.
			dialogView.findViewById(R.id.date_time_set).setOnClickListener(new OnClickListener()
			{
				@SuppressWarnings("deprecation")
				public void onClick(View v)
				{
					// DatePicker months are zero-based like Calendar's, so they pass through
					// unchanged. Seconds and milliseconds come out as zero.
					Calendar cal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					ob.setDate(cal.getTime());

					bea.setContents();
					alertDialog.dismiss();
				}
			});

			alertDialog.setView(dialogView);
			alertDialog.show();
		}
			
		else if (v.getId() == MODES.SYSTOL.ordinal())
			showNumberPickerFor(MODES.SYSTOL.ordinal(), 0, 350, R.string.Systol_eingabe_frage, 100, 125, 150, 175, ob.getSystol());
		else if (v.getId() == MODES.DIASTOL.ordinal())
			showNumberPickerFor(MODES.DIASTOL.ordinal(), 0, 350, R.string.Diastol_eingabe_frage, 100, 125, 150, 175, ob.getDiastol());
		else if (v.getId() == MODES.SO2.ordinal())
			showNumberPickerFor(MODES.SO2.ordinal(), 0, 100, R.string.So2_eingabe_frage, 80, 85, 90, 95, ob.getSo2());
		else if (v.getId() == MODES.PULSE.ordinal())
			showNumberPickerFor(MODES.PULSE.ordinal(), 0, 350, R.string.Pulse_eingabe_frage, 50, 60, 70, 80, ob.getPulse());
		else if (v.getId() == MODES.BLOODSUGAR.ordinal())
		{
			// The unit chosen here must match the branch in actValue, which repeats the same
			// pBloodUnit test. In mmol the wheel covers 0 to 29 whole units, and in mg/dL it
			// covers 0 to 399.
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.BLOODSUGAR.ordinal(), 0, 30, R.string.Blutzucker_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getBloodsugar());
			else
				showNumberPickerFor(MODES.BLOODSUGAR.ordinal(), 0, 400, R.string.Blutzucker_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getBloodsugarInmgdl());
		}
		else if (v.getId() == MODES.CHOLESTEROL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.CHOLESTEROL.ordinal(), 0, 15, R.string.Gesamtcholesterin_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getCholesterol());
			else
				showNumberPickerFor(MODES.CHOLESTEROL.ordinal(), 0, 400, R.string.Gesamtcholesterin_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getCholesterolInmgdl());
		}
		else if (v.getId() == MODES.HDL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.HDL.ordinal(), 0, 15, R.string.HDL_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getHdl());
			else
				showNumberPickerFor(MODES.HDL.ordinal(), 0, 400, R.string.HDL_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getHdlInmgdl());
		}
		else if (v.getId() == MODES.LDL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.LDL.ordinal(), 0, 15, R.string.LDL_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getLdl());
			else
				showNumberPickerFor(MODES.LDL.ordinal(), 0, 400, R.string.LDL_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getLdlInmgl());
		}
		else if (v.getId() == MODES.TRIGLYCERIDE.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.TRIGLYCERIDE.ordinal(), 0, 15, R.string.Triglyderide_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getTriglyceride());
			else
				showNumberPickerFor(MODES.TRIGLYCERIDE.ordinal(), 0, 400, R.string.Triglyceride_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getTriglycerideInmgdl());
		}
		else if (v.getId() == MODES.LACTATE.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				showNumberPickerFor(MODES.LACTATE.ordinal(), 0, 15, R.string.Laktat_eingabe_frage_in_mmol, 2, 4, 6, 8, ob.getLactate());
			else
				showNumberPickerFor(MODES.LACTATE.ordinal(), 0, 400, R.string.Laktat_eingabe_frage_in_mgdl, 50, 100, 150, 200, ob.getLactateInmgl());
		}
		else if (v.getId() == MODES.TEMPERATURE.ordinal())
		{
			// Temperature follows the general pUnits setting rather than the blood unit, covering
			// 0 to 49 in Celsius or 0 to 119 in Fahrenheit.
			if (Global.so.pUnits == Constants.METRIC)
				showNumberPickerFor(MODES.TEMPERATURE.ordinal(), 0, 50, R.string.Temperatur_eingabe_frage_in_celsius, 34, 36, 38, 40, ob.getTemperature());
			else
				showNumberPickerFor(MODES.TEMPERATURE.ordinal(), 0, 120, R.string.Temperatur_eingabe_frage_in_fahrenheit, 90, 95, 100, 105, ob.getTemperatureInFahrenheit());
		}
		else if (v.getId() == MODES.KOMMENTAR.ordinal())
		{
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View promptView = layoutInflater.inflate(R.layout.alert_comment, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(promptView);

			final EditText input = (EditText)promptView.findViewById(R.id.tv_alert_text_input);
			TextView titel = (TextView)promptView.findViewById(R.id.tv_alert_text_titel);

			titel.setText(R.string.Kommentar_eingabe_frage);

			// The field is prefilled with the existing comment so it can be edited rather than
			// retyped.
			input.setText(ob.getComment());
			// The dialog can't be dismissed by tapping outside. OK stores the text as typed, even
			// an empty string, and Cancel leaves ob untouched.
			builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					ob.setComment(input.getText().toString());
					bea.setContents();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else if (v.getId() == MODES.LOESCHEN.ordinal())
		{
			AlertDialog.Builder loeschenAlert = new AlertDialog.Builder(this);
			loeschenAlert.setTitle(R.string.Datensatz_loeschen);
			loeschenAlert.setMessage(R.string.Datensatz_loeschen_subtext).setCancelable(false).setPositiveButton(getString(R.string.ja).toUpperCase(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The screen is closed with bea.finish directly, so onSavePressed never runs
					// on this path. The flag then keeps onDestroy from cancelling the toast shown
					// below.
					Global.ab.deleteOneBloodvalue(ob);
					bDoNotSaveCauseDeleted = true;
					dialog.dismiss();
					Global.mainToast = Toast.makeText(bea, R.string.BeimLoeschen, Toast.LENGTH_LONG);
					Global.mainToast.show();
					// Set unconditionally, since removing a record always changes the list.
					wa.bDoReloadData = true;
					bea.finish();
				}
			}).setNegativeButton(getString(R.string.nein).toUpperCase(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			AlertDialog loeschenAlertBox = loeschenAlert.create();
			loeschenAlertBox.show();
		}
	}


	/**
	 * Writes a picked value into the ob setter for that mode. Blood fields use the mmol or mg/dL
	 * setter and temperature uses the Celsius or Fahrenheit setter, by the same tests used when
	 * the picker was opened. As a result the number is stored in the unit it was shown in. The
	 * date, comment and delete modes have no branch and are ignored.
	 */
	protected void actValue(int MODE, double dValue)
	{
		if (MODE == MODES.SYSTOL.ordinal())
			ob.setSystol(dValue);
		else if (MODE == MODES.DIASTOL.ordinal())
			ob.setDiastol(dValue);
		else if (MODE == MODES.SO2.ordinal())
			ob.setSo2(dValue);
		else if (MODE == MODES.PULSE.ordinal())
			ob.setPulse(dValue);
		else if (MODE == MODES.BLOODSUGAR.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setBloodsugar(dValue);
			else
				ob.setBloodsugarInMgdl(dValue);
		}
		else if (MODE == MODES.CHOLESTEROL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setCholesterol(dValue);
			else
				ob.setCholesterolInMgdl(dValue);
		}
		else if (MODE == MODES.HDL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setHdl(dValue);
			else
				ob.setHdlInMgdl(dValue);
		}
		else if (MODE == MODES.LDL.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setLdl(dValue);
			else
				ob.setLdlInMgdl(dValue);
		}
		else if (MODE == MODES.TRIGLYCERIDE.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setTriglyceride(dValue);
			else
				ob.setTriglycerideInMgdl(dValue);
		}
		else if (MODE == MODES.LACTATE.ordinal())
		{
			if (Global.so.pBloodUnit == Constants.MMOL)
				ob.setLactate(dValue);
			else
				ob.setLactateInMgdl(dValue);
		}
		else if (MODE == MODES.TEMPERATURE.ordinal())
		{
			if (Global.so.pUnits == Constants.METRIC)
				ob.setTemperature(dValue);
			else
				ob.setTemperatureInFahrenheit(dValue);
		}

	}

	/**
	 * Shows a dialog with a whole-number wheel covering 0 to nAnzahl-1 and a tenths wheel covering
	 * 0 to 9. nQ1 to nQ4 label four shortcut buttons and must each be below nAnzahl, or listN.get
	 * throws. dValue sets the starting position, and OK passes the combined value to actValue for
	 * ID.
	 */
	protected void showNumberPickerFor(final int ID, int nFrom, int nAnzahl, int nHeading_id, int nQ1, int nQ2, int nQ3, int nQ4, double dValue)
	{
		
		String[] numsN = new String[nAnzahl];
		String[] numsD = new String[10];

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.alert_number, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptView);

		TextView titel = (TextView)promptView.findViewById(R.id.tv_alert_text_titel);
		final NumberPicker npNumber = (NumberPicker)promptView.findViewById(R.id.npNumber);
		final NumberPicker npDigit = (NumberPicker)promptView.findViewById(R.id.npDigit);

		titel.setText(nHeading_id);

		// For these whole-number fields the tenths wheel is hidden, but it still holds the tenths
		// of dValue and is added on OK. A stored 120.3 therefore keeps its .3.
		if (ID == MODES.PULSE.ordinal() || ID == MODES.SYSTOL.ordinal() || ID == MODES.DIASTOL.ordinal())
		{
			npDigit.setVisibility(View.GONE);
			((TextView)promptView.findViewById(R.id.tvDigitSeperator)).setVisibility(View.GONE);
		}
		for (int i = 0; i < 10; i++)
		{
			numsD[i] = String.format("%d", i);
		}
		final List<String> listD = Arrays.asList(numsD);
		npDigit.setMaxValue(numsD.length-1);
		npDigit.setMinValue(0);
		// Without wrapping, scrolling stops at both ends instead of jumping from the maximum back
		// to 0.
		npDigit.setWrapSelectorWheel(false);
		npDigit.setDisplayedValues(numsD);
		// Blocking descendant focus keeps the wheel's inner text field from taking focus, so
		// values are chosen by scrolling rather than typing.
		npDigit.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// Each label is the decimal string of its own index, so an index equals the value it
		// shows.
		for (int i = 0; i < nAnzahl; i++)
		{
			numsN[i] = String.format("%d", i);
		}
		final List<String> listN = Arrays.asList(numsN);
		npNumber.setMaxValue(numsN.length-1);
		npNumber.setMinValue(0);
		npNumber.setWrapSelectorWheel(false);
		npNumber.setDisplayedValues(numsN);
		npNumber.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// Sets only the whole part to 0 and leaves the tenths wheel as it is.
		Button btnNullSetter = (Button)promptView.findViewById(R.id.btnNullSetter);
		btnNullSetter.setText("0");
		btnNullSetter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				npNumber.setValue(0);
			}
		});

		final Button btnFirstQuarter = (Button)promptView.findViewById(R.id.btnFirstQuarter);
		// For example, SO2 passes nAnzahl 100 with shortcuts 80 to 95, which all fall inside the
		// list.
		btnFirstQuarter.setText(listN.get(nQ1));
		btnFirstQuarter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Looks the button's label back up in listN, and the index found is the shortcut
				// value itself.
				int index = listN.indexOf(btnFirstQuarter.getText());
				npNumber.setValue(index);
			}
		});
		final Button btnSecondQuarter = (Button)promptView.findViewById(R.id.btnSecondQuarter);
		btnSecondQuarter.setText(listN.get(nQ2));
		btnSecondQuarter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = listN.indexOf(btnSecondQuarter.getText());
				npNumber.setValue(index);
			}
		});
		final Button btnThirdQuarter = (Button)promptView.findViewById(R.id.btnThirdQuarter);
		btnThirdQuarter.setText(listN.get(nQ3));
		btnThirdQuarter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = listN.indexOf(btnThirdQuarter.getText());
				npNumber.setValue(index);
			}
		});
		final Button btnForthQuarter = (Button)promptView.findViewById(R.id.btnForthQuarter);
		btnForthQuarter.setText(listN.get(nQ4));
		btnForthQuarter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = listN.indexOf(btnForthQuarter.getText());
				npNumber.setValue(index);
			}
		});

		// The value is split into a whole part for npNumber and a tenths digit for npDigit. For
		// example, 72.46 rounds to 72.5, giving n = 72 and d = 5, so the pickers start at 72 and 5.
		long t = Math.round(dValue * 10.0);
		int n = (int)(t / 10);
		int d = (int)(t % 10);

		// A whole part outside the wheel, such as 400 or more in mg/dL, gives index -1.
		// NumberPicker.setValue then clamps it to the minimum, so the wheel opens at 0.
		int idx1 = listN.indexOf(String.format("%d", n));
		int idx2 = listD.indexOf(String.format("%d", d));

		npNumber.setValue(idx1);
		npDigit.setValue(idx2);


		// The dialog can't be dismissed by tapping outside. OK rebuilds the number from both
		// wheels and Cancel leaves ob unchanged.
		builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				int idx1 = npNumber.getValue();
				int idx2 = npDigit.getValue();

				// Both wheels are read back through their label strings. For example, 72 and 5
				// give 72 + 5/10 = 72.5.
				double dval1 = Double.parseDouble(numsN[idx1].replace(",", "."));
				double dval2 = Double.parseDouble(numsD[idx2].replace(",", "."));
				double dValue = dval1 + (dval2/10.0);
				
				// The value is stored first and the rows rebuilt afterwards, so the refreshed row
				// already shows the new value.
				bea.actValue(ID, dValue);
				bea.setContents();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}

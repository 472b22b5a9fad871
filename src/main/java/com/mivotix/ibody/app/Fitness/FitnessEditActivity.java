/*
 * Builds an Android screen for editing one OneFitness record held in the static field of.
 * setContents fills a vertical list with one button row per shown field, and gives each row a
 * MODES ordinal as its view id. onClick dispatches on that id and opens a dialog for the field;
 * numeric fields go through showNumberPickerFor and actValue. Each dialog's confirm handler writes
 * into of and then redraws the rows by calling setContents through fea. The static fields fa, fea,
 * of and actSport are shared with other screens, so of must be assigned before this activity
 * starts. onSavePressed hands of to Global.af.saveOneFitness, while the delete dialog removes the
 * record and sets bDoNotSaveCauseDeleted so that no save follows.
 */
package com.mivotix.ibody.app.Fitness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.Sports.OneSport;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FitnessEditActivity extends Activity implements View.OnClickListener
{
	
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Set true only by the delete dialog and reset to false in every onCreate. While it is true,
	 * onSavePressed skips saving and onDestroy leaves the delete toast showing. Because the field
	 * is static, the reset is needed so a deletion does not carry over into the next opened
	 * screen.
	 */
	public static Boolean bDoNotSaveCauseDeleted;
	/**
	 * FitnessActivity whose bDoReloadData this screen sets on save or delete. It is read without a
	 * null check, so it has to be assigned before either of those happens.
	 */
	public static FitnessActivity fa;
	/**
	 * Set in onCreate to the running instance; the dialog callbacks call setContents, actValue and
	 * finish through it.
	 */
	public static FitnessEditActivity fea;
	/**
	 * OneFitness record shown and edited here. Every dialog writes straight into it, and onCreate
	 * and onStart read it at once, so it must be assigned before the activity starts.
	 */
	public static OneFitness of;
	/**
	 * Each row's view id is one of these ordinals, which is how onClick and actValue tell rows
	 * apart. Ids stay consistent under reordering because every side uses ordinal(). KALORIEN,
	 * GESCHWINDIGKEIT and FB get no row in setContents.
	 */
	private enum MODES { DATUM, SPORT, KALORIEN, ZEIT, LAENGE, GESCHWINDIGKEIT, MAXGESCHWINDIGKEIT, HOEHENMETER, AVGHF, MAXHF, ART, SCHUHE, SCHRITTE, KOMMENTAR, TRACK_ZEIGEN, LOESCHEN, FB, INTENSITY };
	/**
	 * Reassigned from of on each setContents pass, where it decides which optional rows appear; in
	 * the ATTRAC version onCreate first sets it to the sport named Walken.
	 */
	public static OneSport actSport;
	
	/**
	 * Inflates the layout, locks portrait and prepares the shared state; the rows themselves are
	 * built later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness_edit);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		// The ATTRAC version has no sport row, so the record is switched to the sport named Walken
		// each time this screen is created.
		if (Global.vVersion == Global.VERSION.ATTRAC) 
		{
			actSport = Global.as.getSportsEntryAsObjectWithName("Walken");
			of.setSportID(actSport.myid);
		}
		
		// The save button starts transparent; onSavePressed turns it grey as visible feedback when
		// pressed.
		ImageView iv = (ImageView)findViewById(R.id.ivSaveButton);		
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));			

		bDoNotSaveCauseDeleted = false;
		// Stored before any dialog can exist, since every dialog callback reaches the screen
		// through fea.
		fea = this;
				
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The hardware back key is redirected to onBackPressed(View) and consumed by returning
		// true, so the framework's default back handling cannot close the screen past the save or
		// confirmation logic.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			onBackPressed(null);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}	

	/**
	 * In the ATTRAC version back asks for confirmation and leaves without saving. In every other
	 * version back behaves exactly like pressing save, so the edits are passed on.
	 */
	public void onBackPressed(View v)
	{
		if (Global.vVersion == Global.VERSION.ATTRAC) 
		{
			new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.quit)
		    .setMessage(R.string.really_quit)
		    .setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        {
		        	// Confirming leaves without calling onSavePressed, so of is not passed to
		        	// Global.af.saveOneFitness on this path, even though the dialogs may already
		        	// have changed it in memory.
		        	overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		    		FitnessEditActivity.super.onBackPressed();
		    		finish();
		        }
		    })
		    .setNegativeButton(R.string.nein, null)
		    .show();	
		}
		else
			onSavePressed(v);
			
	}
		
	/**
	 * Closes the screen and hands of to Global.af.saveOneFitness unless the record was deleted.
	 * Activity.onBackPressed only starts finishing and then returns, so the save and the reload
	 * flag below still run in this same call.
	 */
	public void onSavePressed(View v)
	{
		ImageView iv = (ImageView)findViewById(R.id.ivSaveButton);
		iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));

		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	
		if (!bDoNotSaveCauseDeleted)
			Global.af.saveOneFitness(of);
		
		// The parent is asked to reload only when fa.nAnzRecordsInChild is 0. With a count of 3
		// the flag is set to false, overwriting any earlier true. The count is an Integer and is
		// unboxed here.
		fa.bDoReloadData = fa.nAnzRecordsInChild.intValue() == 0;
		finish();
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();			
		// Rows are rebuilt on every start, so returning from the track map or any other activity
		// shows the current values of of.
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
		// Cancels whatever toast was last stored in Global.mainToast when this screen is
		// destroyed, unless this screen deleted its entry and that message must stay visible.
		if (Global.mainToast != null && !bDoNotSaveCauseDeleted) Global.mainToast.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}	
	
	/**
	 * Rebuilds the whole row list from of, in this order: date; sport and intensity outside
	 * ATTRAC; time; length and height difference if the sport enables them; then either the lite
	 * notice or the remaining optional rows; then comment and delete. Dialogs call this again
	 * after changing of, so the visible rows follow the record, including the set of optional rows
	 * after a sport change.
	 */
	protected void setContents()
	{		
		LinearLayout ll = (LinearLayout)findViewById(R.id.we_base_layout);
		// Clearing first keeps repeated calls from stacking duplicate rows.
		ll.removeAllViews();		
		
		LayoutInflater li = LayoutInflater.from(this);
		
        // DATUM
		Button b = (Button)li.inflate(R.layout.theme_details, ll, false);
		b.setText(Html.fromHtml(getEntry(getString(R.string.Datum), of.getDateAsString())));
		b.setId(MODES.DATUM.ordinal());
		b.setOnClickListener(this);
		ll.addView(b);		
		
	    // SPORT		
		if (of.getSportAsOneSport() == null)
			of.setSportID(Global.so.pFavSportAsID);

		// The step just above gives a record with no resolvable sport the id in
		// Global.so.pFavSportAsID. The SPORT and INTENSITY rows exist only outside the ATTRAC
		// version.
		if (Global.vVersion != Global.VERSION.ATTRAC)
		{
			b = (Button)li.inflate(R.layout.theme_details, ll, false);
			String sportName = "";
			if (of.getSportAsOneSport() != null) 
				sportName = of.getSportAsOneSport().sportEntryName;
			b.setText(Html.fromHtml(getEntry(getString(R.string.SportartWaehlen), sportName)));
			b.setId(MODES.SPORT.ordinal());
			b.setOnClickListener(this);
			ll.addView(b);
			
			// INTENSITY
			b = (Button)li.inflate(R.layout.theme_details, ll, false);
			// Intensity is stored as a factor and shown as a percentage with two decimals, so 0.75
			// shows as 75.00 %. The %% produces a literal percent sign, and the decimal separator
			// follows the default locale.
			b.setText(Html.fromHtml(getEntry(getString(R.string.IntensitaetWaehlen), String.format("%.2f %%",of.getIntensity()*100))));
			b.setId(MODES.INTENSITY.ordinal());
			b.setOnClickListener(this);
			ll.addView(b);			
		}

		// ZEIT	
		b = (Button)li.inflate(R.layout.theme_details, ll, false);
		b.setText(Html.fromHtml(getEntry(getString(R.string.Zeit), of.getTimeAsString())));
		b.setId(MODES.ZEIT.ordinal());
		b.setOnClickListener(this);
		ll.addView(b);			

		// actSport follows the current sport of of; its isFieldEnabled flags decide each optional
		// row below.
		actSport = of.getSportAsOneSport();
		
		// LAENGE
		if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal())) 
		{
			b = (Button)li.inflate(R.layout.theme_details, ll, false);
			b.setText(Html.fromHtml(getEntry(getString(R.string.Laenge), of.getLengthConverted())));	
			b.setId(MODES.LAENGE.ordinal());
			b.setOnClickListener(this);
			ll.addView(b);			
		}

		// HOEHENMETER
		if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_HEIGHTDIFF.ordinal())) 
		{
			b = (Button)li.inflate(R.layout.theme_details, ll, false);
			b.setText(Html.fromHtml(getEntry(getString(R.string.Hoehendifferenz), of.getHeightConverted())));
			b.setId(MODES.HOEHENMETER.ordinal());
			b.setOnClickListener(this);
			ll.addView(b);			
		} 

		// The lite version shows a notice instead of the max speed, heart rate, kind, shoes, steps
		// and track rows, but it still offers comment and delete.
		if (Global.isLiteVersion)
		{
			TextView tv = (TextView) li.inflate(R.layout.theme_details_without_arrow, ll, false); 
	    	tv.setText(getString(R.string.LiteInfoFitness));
	    	tv.setPadding(35, 10, 25, 10);
	    	tv.setTextColor(getResources().getColor(R.color.textcolor_white));
	    	ll.addView(tv);	
		}
		else
		{
		
			// MAXGESCHWINDIGKEIT
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_MAXSPEED.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.MaxGeschwindigkeit), of.getMaxSpeedConverted())));
				b.setId(MODES.MAXGESCHWINDIGKEIT.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}	
			
			// MAXHF
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_MAXHF.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.MaxHF), of.getMaxHFConverted())));
				b.setId(MODES.MAXHF.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}	
			
			// AVGHF
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_AVGHF.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.DSchnittHF), of.getAvgHFConverted())));
				b.setId(MODES.AVGHF.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}			
			
	        // ART
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_KIND.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.Trainingsart), of.getOptKind())));
				b.setId(MODES.ART.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}
			
	        // SCHUHE
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_SHOES.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.Schuhe), of.getOptShoes())));
				b.setId(MODES.SCHUHE.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}		
	
	        // SCHRITTE
			if (actSport.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_STEPS.ordinal())) 
			{
				b = (Button)li.inflate(R.layout.theme_details, ll, false);
				b.setText(Html.fromHtml(getEntry(getString(R.string.Schritte), of.getStepsConverted())));	
				b.setId(MODES.SCHRITTE.ordinal());
				b.setOnClickListener(this);
				ll.addView(b);			
			}		
			
			// TRACK
			if (Global.vVersion != Global.VERSION.ILOSEWEIGHT)
				if (of.getKMLData().length() > 0)
				{
					// A track row appears only outside the ILOSEWEIGHT version and only when of
					// has non-empty KML data. Its value text is the track label followed by the
					// entry date.
					b = (Button)li.inflate(R.layout.theme_details, ll, false);
					b.setText(Html.fromHtml(getEntry(getString(R.string.Track_zeigen), getString(R.string.Track_vom) + " " + of.getDateAsString())));
					b.setId(MODES.TRACK_ZEIGEN.ordinal());
					b.setOnClickListener(this);
					ll.addView(b);					
				}
		}
				
        // KOMMENTAR
		b = (Button)li.inflate(R.layout.theme_details, ll, false);
		b.setText(Html.fromHtml(getEntry(getString(R.string.Kommentar), of.getComment())));
		b.setId(MODES.KOMMENTAR.ordinal());
		b.setOnClickListener(this);
		ll.addView(b);		
	
		// LOESCHEN
		b = (Button)li.inflate(R.layout.theme_details_without_arrow, ll, false);
		// Uses the layout without an arrow, with red text. The delete itself happens only after
		// the confirmation dialog in onClick.
		b.setText(Html.fromHtml(getEntry(getString(R.string.Eintrag_loeschen), getString(R.string.Eintrag_loeschen_subtext))));
		b.setId(MODES.LOESCHEN.ordinal());
		b.setOnClickListener(this);
		b.setTextColor(getResources().getColor(R.color.textcolor_red));
		ll.addView(b);				
	}	
	
	/**
	 * Formats one row as HTML for Html.fromHtml. The title sits on the first line; the value
	 * follows after three non-breaking spaces, in smaller text coloured with textcolor2. Both
	 * strings are inserted as given.
	 */
	private String getEntry(String thema, String dieswoche)
	{
		// getColor returns an ARGB int, which %X renders as hex; substring(2) drops the first two
		// digits, the alpha byte. For example, an opaque 0xFF336699 becomes 336699 for the font
		// tag.
		String farbe = String.format("%X", (Integer)getResources().getColor(R.color.textcolor2)).substring(2);
		return String.format("%s<br>&nbsp;&nbsp;&nbsp;<font color=\"#%s\"><small>%s</small></font>", thema, farbe, dieswoche);
	}
	
	/**
	 * Dispatches on the clicked row's id, a MODES ordinal, and opens the matching editor. Each
	 * editor changes of only in its confirm handler and then redraws through fea; cancelling
	 * leaves of unchanged. An id without a branch does nothing.
	 */
	public void onClick(final View view) 
	{	
	    if (view.getId() == MODES.DATUM.ordinal())
	    {
			Calendar c = Calendar.getInstance();
			c.setTime(of.getDateAsDate());
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			
			// The date dialog is closed by the set button inside its own layout; both pickers
			// start from the record's current date and time.
			final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			
			final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
			
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(of.getDateAsDate());
			
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int mins = calendar.get(Calendar.MINUTE);

			datePicker.updateDate(year, month, day);
				
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(mins);
			// 24-hour mode means the picker's hour maps directly to HOUR_OF_DAY when the date is
			// rebuilt.
			timePicker.setIs24HourView(true);

			dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// DatePicker months are 0-based like Calendar's, so they pass through
					// unchanged. This constructor leaves seconds and milliseconds at zero, so any
					// seconds in the old timestamp are dropped.
					Calendar calendar = new GregorianCalendar(datePicker.getYear(),
							datePicker.getMonth(),
							datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());

					of.setDate(calendar.getTime());
					fea.setContents();
					
					alertDialog.dismiss();
				}
				});
			alertDialog.setView(dialogView);
			alertDialog.show();			
	    }
	    else
	    if (view.getId() == MODES.ZEIT.ordinal()) 
	    {
	    	// Zeit Alert
	    	// -----------------------
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Duration editor. of.getTime() is treated as seconds and split into hours, minutes
	    	// and seconds; which pickers appear depends on the sport's bShowHours, bShowMinutes
	    	// and bShowSeconds flags.
	    	View secondnView = li.inflate(R.layout.alert_timeforfitness, null);
	    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
	    	al_builder.setView(secondnView);
	    	
	    	final NumberPicker npHours = (NumberPicker) secondnView.findViewById(R.id.npHours);
	    	final NumberPicker npMinutes = (NumberPicker) secondnView.findViewById(R.id.npMinutes);
	    	final NumberPicker npSeconds = (NumberPicker) secondnView.findViewById(R.id.npSeconds);
	    	TextView tvHeader = (TextView) secondnView.findViewById(R.id.tvAlertTimeForFitnessHeader);

	    	// All three pickers start hidden, and only the branch that matches the sport's flags
	    	// makes some of them visible.
	    	npHours.setVisibility(View.INVISIBLE);
	    	npMinutes.setVisibility(View.INVISIBLE);
	    	npSeconds.setVisibility(View.INVISIBLE);
	    	
	    	npHours.setMinValue(0);
	    	// Hours go up to 200, and minutes and seconds up to 59, except in minutes-only mode,
	    	// where the minutes maximum is raised to 600.
	    	npHours.setMaxValue(200);
	    	npMinutes.setMinValue(0);
	    	npMinutes.setMaxValue(59);
	    	npSeconds.setMinValue(0);
	    	npSeconds.setMaxValue(59);

	    	short hours = 0;
	    	short minutes = 0;
	    	short seconds = 0;
	    	
	    	int nTime = (int)of.getTime();
	    	// Example: 5025 seconds gives 1 hour, leaving 1425, which gives 23 minutes, leaving 45
	    	// seconds.
	    	hours = (short)(nTime / 3600);
	    	nTime = nTime - (hours * 60 * 60);
	    	
	    	minutes = (short) ((nTime) / 60);
	    	nTime = nTime - (minutes * 60);
	    	
	    	seconds = (short) (nTime);
	    	
	    	// Now we have hours, minutes as short
	    	if (of.getSportAsOneSport().bShowHours() && !of.getSportAsOneSport().bShowMinutes()) 
	        {
	    			tvHeader.setText(R.string.StundenFrage);

	            	npHours.setVisibility(View.VISIBLE);
	            	
	            	// Hours-only mode rounds to the nearest hour and ignores seconds: 1:31 shows
	            	// 2, while 1:30 stays 1.
	            	if (minutes > 30)
	            		hours++;
	            	
	            	npHours.setValue(hours); 
	            	
	        } 
	        else if (!of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && !of.getSportAsOneSport().bShowSeconds()) 
	        {
		    		tvHeader.setText(R.string.MinutenFrage);

	        	// Minutes-only mode shows total minutes, so 1:23:45 shows 83 and the 45 seconds
	        	// are lost.
	        	npMinutes.setMaxValue(600);
	        	npMinutes.setVisibility(View.VISIBLE);
	        	npMinutes.setValue(hours * 60 + minutes); 
	            
	        } 
	        else if (of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && !of.getSportAsOneSport().bShowSeconds()) 
	        {
		    		tvHeader.setText(R.string.StundenMinutenFrage);

	        	npHours.setVisibility(View.VISIBLE);
	        	npMinutes.setVisibility(View.VISIBLE);
	        	npHours.setValue(hours);
	            npMinutes.setValue(minutes);
	            
	        } 
	        else if (of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && of.getSportAsOneSport().bShowSeconds()) 
	        {
		    		tvHeader.setText(R.string.StundenMinutenSekundenFrage);

	        	npHours.setVisibility(View.VISIBLE);
	        	npMinutes.setVisibility(View.VISIBLE);
	        	npSeconds.setVisibility(View.VISIBLE);
	            npHours.setValue(hours);
	            npMinutes.setValue(minutes);
	            npSeconds.setValue(seconds);
	            
	        }	            
	    	
	    	// If the sport's flags match none of the four cases, for example minutes and seconds
	    	// without hours, no picker is shown and OK stores nothing. setCancelable(false) means
	    	// the dialog closes only through its buttons.
	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   		        	// The same four flag combinations are tested again, so each displayed picker's
   		        	// raw value goes to the OneFitness setter that matches what was shown.
   		        	if (of.getSportAsOneSport().bShowHours() && !of.getSportAsOneSport().bShowMinutes())
   		        	{
   		        		of.setTimeWithHours(npHours.getValue());
   		        	}
   		        	else if (!of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && !of.getSportAsOneSport().bShowSeconds())
   		        	{
   		        		of.setTimeWithMinutes(npMinutes.getValue());
   		        	}
   		        	else if (of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && !of.getSportAsOneSport().bShowSeconds())
   		        	{
   		        		of.setTimeWithHoursAndMinutes(npHours.getValue(), npMinutes.getValue());
   		        	}
   		        	else if (of.getSportAsOneSport().bShowHours() && of.getSportAsOneSport().bShowMinutes() && of.getSportAsOneSport().bShowSeconds())
   		        	{
   		        		of.setTimeWithHoursAndMinutesAndSeconds(npHours.getValue(), npMinutes.getValue(), npSeconds.getValue());
   		        	}
   		        	fea.setContents();
   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });
	    	
	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();
	
	    	// show it
	    	alertDialog.show();		
	    } 
	    else     
	    if (view.getId() == MODES.INTENSITY.ordinal()) 
	    {	
	    	// Intensity Alert
	    	// -----------------------
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Intensity editor with seven fixed choices from 25% to 175% in steps of 25; they map
	    	// to factors from 0.25 to 1.75.
	    	View secondnView = li.inflate(R.layout.alert_select_of7, null);
	    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
	    	al_builder.setView(secondnView);

	    	final TextView tv_alert_select_title = (TextView) secondnView.findViewById(R.id.tv_alert_text_titel);
	    	final RadioButton rb_alert_select_1 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_1);
	    	final RadioButton rb_alert_select_2 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_2);
	    	final RadioButton rb_alert_select_3 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_3);
	    	final RadioButton rb_alert_select_4 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_4);
	    	final RadioButton rb_alert_select_5 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_5);
	    	final RadioButton rb_alert_select_6 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_6);
	    	final RadioButton rb_alert_select_7 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_7);

	    	rb_alert_select_1.setText("25%");
	    	rb_alert_select_2.setText("50%");
	    	rb_alert_select_3.setText("75%");
	    	rb_alert_select_4.setText("100%");
	    	rb_alert_select_5.setText("125%");
	    	rb_alert_select_6.setText("150%");
	    	rb_alert_select_7.setText("175%");

	    	tv_alert_select_title.setText(R.string.AuswahlIntensitaet);

	    	// Die aktuelle Intensitaet wird vorausgewaehlt
	    	if(of.getIntensity() > 0 ) 
	    	{
	    		// The stored factor times 100 is compared exactly. These multiples of 0.25
	    		// multiply to whole numbers without rounding error in double arithmetic, so 0.75
	    		// gives 75.0. Any other stored value, and any value of 0 or below, leaves no
	    		// button checked.
	    		if (of.getIntensity()*100 == 25.0) 
	    			rb_alert_select_1.setChecked(true);
	    		else if (of.getIntensity()*100 == 50.0) 
	    			rb_alert_select_2.setChecked(true);
	    		else if (of.getIntensity()*100 == 75.0) 
	    			rb_alert_select_3.setChecked(true);
	    		else if (of.getIntensity()*100 == 100.0) 
	    			rb_alert_select_4.setChecked(true);
	    		else if (of.getIntensity()*100 == 125.0) 
	    			rb_alert_select_5.setChecked(true);
	    		else if (of.getIntensity()*100 == 150.0) 
	    			rb_alert_select_6.setChecked(true);
	    		else if (of.getIntensity()*100 == 175.0) 
	    			rb_alert_select_7.setChecked(true);
	    	}

	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
	            	// If no button is checked, OK keeps the old intensity and only redraws.
	            	if (rb_alert_select_1.isChecked() ) 
	            		of.setIntensity(0.25);
	            	else if (rb_alert_select_2.isChecked() ) 
	            		of.setIntensity(0.50);
	            	else if (rb_alert_select_3.isChecked() ) 
	            		of.setIntensity(0.75);
	            	else if (rb_alert_select_4.isChecked() ) 
	            		of.setIntensity(1.00);
	            	else if (rb_alert_select_5.isChecked() ) 
	            		of.setIntensity(1.25);
	            	else if (rb_alert_select_6.isChecked() ) 
	            		of.setIntensity(1.50);
	            	else if (rb_alert_select_7.isChecked() ) 
	            		of.setIntensity(1.75);

   		        	fea.setContents();

   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });

	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();

	    	// show it
	    	alertDialog.show();					    	
	    }
	    else      
	    if (view.getId() == MODES.SPORT.ordinal()) 
	    {
			// Lists every name from Global.as.getAllSportsAsStringArray. Picking one looks the
			// sport up again by that name and stores its myid; the redraw then shows or hides rows
			// according to the new sport's isFieldEnabled flags.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.SportartWaehlen));
	    	final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);			
	    	for (String s : Global.as.getAllSportsAsStringArray())
	    		arrayAdapter.add(s);
	    	
	    	builder.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() 
	    	{
	    	        public void onClick(DialogInterface dialog, int which) 
	    	        {
	    	            dialog.dismiss();
	    	        }
	    	});	    	
	    	
		    builder.setAdapter(arrayAdapter, 
	    		new DialogInterface.OnClickListener() 
	    		{
	    	        public void onClick(DialogInterface dialog, int which) 
	    	        {
	    	            String sportName = arrayAdapter.getItem(which);
	    	            
	    	            of.setSportID(Global.as.getSportsEntryAsObjectWithName(sportName).myid);
			        	fea.setContents();  	            
	    	        }
	    	    });
	    	builder.show();			
	    }		
	    else     
	    if (view.getId() == MODES.LAENGE.ordinal()) 
	    {	    	

	    	// Length is entered in km with metric units and in miles otherwise. The integer wheel
	    	// runs to 499 unless the current value is larger, and the quick buttons sit at 80,
	    	// 160, 240 and 320.
	    	if (Global.so.pUnits == Constants.METRIC) 
	    		showNumberPickerFor(MODES.LAENGE.ordinal(), 0, 500, R.string.Laenge_eingabe_frage_in_km, 80, 160, 240, 320, of.getLength());
	    	else
	    		showNumberPickerFor(MODES.LAENGE.ordinal(), 0, 500, R.string.Laenge_eingabe_frage_in_mi, 80, 160, 240, 320, of.getLengthinMiles()); 
	    		    		
	    }	    
	    else     
	    if (view.getId() == MODES.MAXGESCHWINDIGKEIT.ordinal()) 
	    {
	    	// The max speed unit follows both the unit system and the sport's mes_unit: km/h, m/s
	    	// or min/km for metric, and mi/h, ft/s or min/mi otherwise. A mes_unit matching none
	    	// of the three opens no dialog. actValue repeats this branching to pick the setter, so
	    	// both places must change together.
	    	if (Global.so.pUnits == Constants.METRIC) 
	    	{
		    	if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_km_h, 20, 40, 60, 80, of.getMaxSpeedinKM_H());
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_m_s, 20, 40, 60, 80, of.getMaxSpeedinM_S());
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_min_km, 20, 40, 60, 80, of.getMaxSpeedinMIN_KM());
	    	}
	    	else
	    	{
		    	if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_mi_h, 20, 40, 60, 80, of.getMaxSpeedinMI_H());
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_ft_s, 20, 40, 60, 80, of.getMaxSpeedinFT_S());
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) 
		    		showNumberPickerFor(MODES.MAXGESCHWINDIGKEIT.ordinal(), 0, 100, R.string.MaxGeschwindigkeit_eingabe_frage_in_min_mi, 20, 40, 60, 80, of.getMaxSpeedinMIN_MI());    		
	    	}

	    }
	    else     
	    if (view.getId() == MODES.HOEHENMETER.ordinal()) 
	    {	    	
	    	// Height difference is entered in whole metres up to 4999, or in feet up to 14999 with
	    	// quick buttons three times larger; showNumberPickerFor hides the tenths wheel for
	    	// this mode.
	    	if (Global.so.pUnits == Constants.METRIC) 
	    		showNumberPickerFor(MODES.HOEHENMETER.ordinal(), 0, 5000, R.string.Hoehendifferenz_eingabe_frage_in_m, 200, 400, 600, 800, of.getHeightsInMeter());
	    	else
	    		showNumberPickerFor(MODES.HOEHENMETER.ordinal(), 0, 15000, R.string.Hoehendifferenz_eingabe_frage_in_ft, 600, 1200, 1800, 2400, of.getHeightsinFoot());
	    }		
	    else     
	    if (view.getId() == MODES.MAXHF.ordinal()) 
	    {	    	
			// Heart rate values use 0 to 299, with quick buttons from 100 to 160 for the maximum
			// here and from 80 to 140 for the average in the next branch.
			showNumberPickerFor(MODES.MAXHF.ordinal(), 0, 300, R.string.MaxHF_eingabe_frage, 100, 120, 140, 160, of.getMaxHF());
	    }	
	    else     
	    if (view.getId() == MODES.AVGHF.ordinal()) 
	    {
			showNumberPickerFor(MODES.AVGHF.ordinal(), 0, 300, R.string.AvgHF_eingabe_frage, 80, 100, 120, 140, of.getAVGHF());
	    } 	
	    else    
	    if (view.getId() == MODES.ART.ordinal()) 
	    {
	    	// Art Alert
	    	// -----------------------
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Training-kind editor. The five radio labels are the sport's opt_kind1 to opt_kind5,
	    	// and the chosen label text itself is stored in of, not an index.
	    	View secondnView = li.inflate(R.layout.alert_select_of5, null);
	    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
	    	al_builder.setView(secondnView);

	    	final TextView tv_alert_select_title = (TextView) secondnView.findViewById(R.id.tv_alert_text_titel);
	    	final RadioButton rb_alert_select_1 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_1);
	    	final RadioButton rb_alert_select_2 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_2);
	    	final RadioButton rb_alert_select_3 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_3);
	    	final RadioButton rb_alert_select_4 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_4);
	    	final RadioButton rb_alert_select_5 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_5);

	    	rb_alert_select_1.setText(of.getSportAsOneSport().opt_kind1);
	    	rb_alert_select_2.setText(of.getSportAsOneSport().opt_kind2);
	    	rb_alert_select_3.setText(of.getSportAsOneSport().opt_kind3);
	    	rb_alert_select_4.setText(of.getSportAsOneSport().opt_kind4);
	    	rb_alert_select_5.setText(of.getSportAsOneSport().opt_kind5);

	    	tv_alert_select_title.setText(R.string.AuswahlOptionTrainingsart);

	    	// An empty stored kind skips preselection. Otherwise the labels are compared in order
	    	// and the first match is checked, so duplicate labels resolve to the earlier button.
	    	if (!of.getOptKind().equals("") )
	    	{    		
	    		if (of.getOptKind().equals(rb_alert_select_1.getText()))
	    			rb_alert_select_1.setChecked(true);
	    		else if (of.getOptKind().equals(rb_alert_select_2.getText()))
	    			rb_alert_select_2.setChecked(true);
	    		else if (of.getOptKind().equals(rb_alert_select_3.getText()))
	    			rb_alert_select_3.setChecked(true);
	    		else if (of.getOptKind().equals(rb_alert_select_4.getText()))
	    			rb_alert_select_4.setChecked(true);
	    		else if (of.getOptKind().equals(rb_alert_select_5.getText()))
	    			rb_alert_select_5.setChecked(true);	    		
	    	}

	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	            	// If nothing is checked, OK keeps the stored kind and only redraws.
   	            	if (rb_alert_select_1.isChecked() ) 
   	            		of.setOptKind(rb_alert_select_1.getText().toString());
   	            	else if (rb_alert_select_2.isChecked() ) 
   	            		of.setOptKind(rb_alert_select_2.getText().toString());
   	            	else if (rb_alert_select_3.isChecked() ) 
   	            		of.setOptKind(rb_alert_select_3.getText().toString());
   	            	else if (rb_alert_select_4.isChecked() ) 
   	            		of.setOptKind(rb_alert_select_4.getText().toString());
   	            	else if (rb_alert_select_5.isChecked() ) 
   	            		of.setOptKind(rb_alert_select_5.getText().toString());

   		        	fea.setContents();
   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });

	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();

	    	// show it
	    	alertDialog.show();					    	
	    }
	    else     
	    if (view.getId() == MODES.SCHUHE.ordinal()) 
	    {
	    	// Schuhe Alert
	    	// -----------------------
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Shoes editor, built like the training-kind editor above but reading opt_shoes1 to
	    	// opt_shoes5 and writing through setOptShoes.
	    	View secondnView = li.inflate(R.layout.alert_select_of5, null);
	    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
	    	al_builder.setView(secondnView);

	    	final TextView tv_alert_select_title = (TextView) secondnView.findViewById(R.id.tv_alert_text_titel);
	    	final RadioButton rb_alert_select_1 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_1);
	    	final RadioButton rb_alert_select_2 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_2);
	    	final RadioButton rb_alert_select_3 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_3);
	    	final RadioButton rb_alert_select_4 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_4);
	    	final RadioButton rb_alert_select_5 = (RadioButton) secondnView.findViewById(R.id.rb_alert_select_5);

	    	rb_alert_select_1.setText(of.getSportAsOneSport().opt_shoes1);
	    	rb_alert_select_2.setText(of.getSportAsOneSport().opt_shoes2);
	    	rb_alert_select_3.setText(of.getSportAsOneSport().opt_shoes3);
	    	rb_alert_select_4.setText(of.getSportAsOneSport().opt_shoes4);
	    	rb_alert_select_5.setText(of.getSportAsOneSport().opt_shoes5);

	    	tv_alert_select_title.setText(R.string.Schuhe);

	    	if (!of.getOptShoes().equals("") )
	    	{    		
	    		if (of.getOptShoes().equals(rb_alert_select_1.getText()))
	    			rb_alert_select_1.setChecked(true);
	    		else if (of.getOptShoes().equals(rb_alert_select_2.getText()))
	    			rb_alert_select_2.setChecked(true);
	    		else if (of.getOptShoes().equals(rb_alert_select_3.getText()))
	    			rb_alert_select_3.setChecked(true);
	    		else if (of.getOptShoes().equals(rb_alert_select_4.getText()))
	    			rb_alert_select_4.setChecked(true);
	    		else if (of.getOptShoes().equals(rb_alert_select_5.getText()))
	    			rb_alert_select_5.setChecked(true);	    		
	    	}

	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	            	if (rb_alert_select_1.isChecked() ) 
   	            		of.setOptShoes(rb_alert_select_1.getText().toString());
   	            	else if (rb_alert_select_2.isChecked() ) 
   	            		of.setOptShoes(rb_alert_select_2.getText().toString());
   	            	else if (rb_alert_select_3.isChecked() ) 
   	            		of.setOptShoes(rb_alert_select_3.getText().toString());
   	            	else if (rb_alert_select_4.isChecked() ) 
   	            		of.setOptShoes(rb_alert_select_4.getText().toString());
   	            	else if (rb_alert_select_5.isChecked() ) 
   	            		of.setOptShoes(rb_alert_select_5.getText().toString());

   		        	fea.setContents();
   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });

	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();

	    	// show it
	    	alertDialog.show();					    	
	    }	
	    else     
	    if (view.getId() == MODES.SCHRITTE.ordinal()) 
	    {
		    // Steps use the same picker with a tenths wheel, running from 0 to 9999 unless the
		    // current value is larger, with quick buttons from 1000 to 4000.
		    showNumberPickerFor(MODES.SCHRITTE.ordinal(), 0, 10000, R.string.Schritte_eingabe_frage, 1000, 2000, 3000, 4000, of.getSteps());
	    }	  
	    else   
	    if (view.getId() == MODES.KOMMENTAR.ordinal()) 
	    {
	    	// Eingabe Alert
	    	// -----------------------
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Comment editor. The text field starts with the stored comment, and OK stores the
	    	// field's whole text as typed, an empty string included.
	    	View secondnView = li.inflate(R.layout.alert_comment, null);
	    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
	    	al_builder.setView(secondnView);

	    	final EditText input = (EditText) secondnView.findViewById(R.id.tv_alert_text_input);
	    	final TextView tv_input_alert_title = (TextView) secondnView.findViewById(R.id.tv_alert_text_titel);	

	    	tv_input_alert_title.setText(R.string.Kommentar_eingabe_frage);
	    	input.setText(of.getComment());

	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	            	of.setComment(input.getText().toString());
		        	fea.setContents();
   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });

	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();

	    	// show it
	    	alertDialog.show();			
	    }	    
	    else      
	    if (view.getId() == MODES.TRACK_ZEIGEN.ordinal())
	    {
	    	Intent i = new Intent(FitnessEditActivity.this, ShowOneTrackMap.class);
			// The record is handed over through the static ShowOneTrackMap.of before
			// startActivity, so it is in place when the map screen starts; onStart rebuilds the
			// rows on return.
			ShowOneTrackMap.of = of;
	    	startActivity(i);
	    }
		else   
	    if (view.getId() == MODES.LOESCHEN.ordinal())
	    {
            // LOESCHEN
            // -----------------------
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Delete flow. On yes, the record is removed through Global.af.deleteOneFitness and
            // the screen finishes directly, bypassing onSavePressed, so the deleted record is not
            // passed to the save call.
            builder.setTitle(R.string.Datensatz_loeschen);
            builder
                    .setMessage(R.string.Datensatz_loeschen_subtext)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ja).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Global.af.deleteOneFitness(of);

                            // Set before finish so that onDestroy sees it and does not cancel the
                            // toast shown next.
                            bDoNotSaveCauseDeleted = true;
                            dialog.dismiss();

                            // The toast is kept in Global.mainToast, which this screen's onDestroy
                            // cancels only when no deletion happened.
                            Global.mainToast = Toast.makeText(fea, R.string.BeimLoeschen,
                                    Toast.LENGTH_LONG);
                            Global.mainToast.show();

                            // A deletion always asks the parent to reload, unlike onSavePressed,
                            // which does so only when the child count is 0.
                            fa.bDoReloadData = true;
                            fea.finish();

                        }
                    })
                    .setNegativeButton(getString(R.string.nein).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();
	    }	    
	}
		
	/**
	 * Stores a value confirmed in showNumberPickerFor into of, chosen by mode. The unit handling
	 * mirrors the branches in onClick, so a value entered in miles, feet or an imperial speed
	 * reaches the setter for that unit. Modes without a branch are ignored.
	 */
	protected void actValue(int mode, double value)
	{
		if (mode == MODES.LAENGE.ordinal()) 
		{				
	    	if (Global.so.pUnits == Constants.METRIC) 
	    		of.setLength(value);
	    	else
	    		of.setLengthinMiles(value);
		}
		else
		if (mode == MODES.MAXGESCHWINDIGKEIT.ordinal()) 
		{
	    	if (Global.so.pUnits == Constants.METRIC) 
	    	{
		    	if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) 
		    		of.setMaxSpeedinKM_H(value);
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) 
		    		of.setMaxSpeedinM_S(value);
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) 
		    		of.setMaxSpeedinMIN_KM(value);
	    	}
	    	else
	    	{
		    	if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) 
		    		of.setMaxSpeedinMI_H(value);
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) 
		    		of.setMaxSpeedinFT_S(value);
		    	else if (of.getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) 
		    		of.setMaxSpeedinMIN_MI(value);
	    	}		
		}
		else   
		if (mode == MODES.HOEHENMETER.ordinal()) 
		{
	    	if (Global.so.pUnits == Constants.METRIC) 
	    		of.setHeights(value);
	    	else
	    		of.setHeightsinFoot(value);
		}
		else
		if (mode == MODES.MAXHF.ordinal()) 
		{
			of.setMaxHF(value);
		}
		else
		if (mode == MODES.AVGHF.ordinal()) 
		{
			of.setAVGHF(value);
		} 
		else
		if (mode == MODES.SCHRITTE.ordinal()) 
		{
			of.setSteps(value);
		} 
	}
	
	
	/**
	 * Number dialog: an integer wheel of 0 to to-1 (further if the current value is larger), a
	 * tenths wheel of 0 to 9, and five quick
	 * buttons (0 and goto1 to goto4). Each goto value must be below to, or numbers.get throws.
	 */
	protected void showNumberPickerFor(int mode, int from, int to, int ueberschriftId, int goto1, int goto2, int goto3, int goto4, double currentwert)
	{
		// At least to entries, 0 to to-1, more if the current value is larger. With to = 500 the
		// largest value is normally 499.9.
		final String[] numsN = new String[Math.max(to, (int)(Math.round(currentwert*10)/10) + 1)];
		// Ten displayed strings, 0 to 9, for the tenths wheel.
		final String[] numsD = new String[10];
		// mode is copied into a final local so the OK listener can pass it to actValue.
		final int ID = mode;

    	// Eingabe Alert
    	// -----------------------
    	LayoutInflater li = LayoutInflater.from(this);
    	View secondnView = li.inflate(R.layout.alert_number, null);
    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);
    	al_builder.setView(secondnView);

    	final TextView tvAlertHeader = (TextView) secondnView.findViewById(R.id.tv_alert_text_titel);
    	final NumberPicker npNumber = (NumberPicker) secondnView.findViewById(R.id.npNumber);
    	final NumberPicker npDigit = (NumberPicker) secondnView.findViewById(R.id.npDigit);	

    	tvAlertHeader.setText(ueberschriftId);

    	// Height has no visible tenths wheel, but npDigit is still set from the current value
    	// below and still added on OK. A stored 120.4 therefore keeps its .4 even though the digit
    	// is not shown.
    	if (mode == MODES.HOEHENMETER.ordinal())
    	{
    		npDigit.setVisibility(View.GONE);
    		((TextView) secondnView.findViewById(R.id.tvDigitSeperator)).setVisibility(View.GONE);
    	}
    	
    	
		for (int k=0;k<numsD.length;k++) 
			numsD[k] = String.format("%d", k);
    	
    	final List<String> digits = Arrays.asList(numsD);

    	npDigit.setMaxValue(numsD.length-1);
    	npDigit.setMinValue(0);
    	npDigit.setWrapSelectorWheel(false);
    	npDigit.setDisplayedValues(numsD);
    	// Blocking descendant focus keeps the picker's inner text field from taking focus and
    	// opening the keyboard, so values change only by scrolling.
    	npDigit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    	
		
    	for (int k=0;k<numsN.length;k++) 
    		numsN[k] = String.format("%d", k);
    	
    	// The displayed strings are the plain indices, so indexOf on a number's text returns that
    	// number. This is how the quick buttons and the initial value find their wheel positions.
    	final List<String> numbers = Arrays.asList(numsN);

    	npNumber.setMaxValue(numsN.length-1);
    	npNumber.setMinValue(0);
    	npNumber.setWrapSelectorWheel(false);
    	npNumber.setDisplayedValues(numsN);
    	npNumber.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    	
    	

    	// Vier Buttons mit Default-Vorschlaegen    	

    	Button btnNullSetter = (Button) secondnView.findViewById(R.id.btnNullSetter);
    	// The 0 button resets only the integer wheel; the tenths wheel keeps its value.
    	btnNullSetter.setText("0");
    	btnNullSetter.setOnClickListener(new View.OnClickListener() 
    	{	        	
            public void onClick(View v) 
            {
            	npNumber.setValue(0); 
            }
    	});
    	    	

    	final Button btnFirstQuarter = (Button) secondnView.findViewById(R.id.btnFirstQuarter);
		// The button shows entry goto1 of numbers, for example "80". On click, indexOf finds 80
		// again and moves the integer wheel there, leaving the tenths wheel unchanged.
		btnFirstQuarter.setText(numbers.get(goto1));

		btnFirstQuarter.setOnClickListener(new View.OnClickListener() 
    	{	        	
            public void onClick(View v) 
            {
            	int nSetter = numbers.indexOf(btnFirstQuarter.getText());
            	npNumber.setValue(nSetter); 
            }
    	});
    	
    	final Button btnSecondQuarter = (Button) secondnView.findViewById(R.id.btnSecondQuarter);
    	btnSecondQuarter.setText(numbers.get(goto2));

		btnSecondQuarter.setOnClickListener(new View.OnClickListener() 
    	{	        	
            public void onClick(View v) 
            {
            	int nSetter = numbers.indexOf(btnSecondQuarter.getText());
            	npNumber.setValue(nSetter); 
            }
    	});    

    	final Button btnThirdQuarter = (Button) secondnView.findViewById(R.id.btnThirdQuarter);
    	btnThirdQuarter.setText(numbers.get(goto3));

		btnThirdQuarter.setOnClickListener(new View.OnClickListener() 
    	{	        	
            public void onClick(View v) 
            {
            	int nSetter = numbers.indexOf(btnThirdQuarter.getText());
            	npNumber.setValue(nSetter); 
            }
    	});
    	
		    	
    	final Button btnForthQuarter = (Button) secondnView.findViewById(R.id.btnForthQuarter);
    	btnForthQuarter.setText(numbers.get(goto4));

		btnForthQuarter.setOnClickListener(new View.OnClickListener() 
    	{	        	
            public void onClick(View v) 
            {
            	int nSetter = numbers.indexOf(btnForthQuarter.getText());
            	npNumber.setValue(nSetter); 
            }
    	});
		
    	
    	// Zum Schluss werden noch die Vorgaenge aus der Struktur gezogen bzw. gesetzt	  	
	      long nGesamt = Math.round(currentwert*10);
	      int nRest = (int)(nGesamt % 10);
		  // Splits the current value into integer and tenths: 12.46 gives round(124.6) = 125, so
		  // 12 and 5, so 12.5. A fraction of .95 or more carries into the integer part.
		  int nul = (int)(nGesamt / 10);
		  
		  // numsN was sized to at least nul + 1 entries, so for a non-negative value indexOf finds
		  // nul at position nul.
		  npNumber.setValue(numbers.indexOf(String.format("%d", nul)));
		  npDigit.setValue(digits.indexOf(String.format("%d", nRest)));

	    	al_builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	            	// Jetzt wird der Wert zurueckkonvertiert und gesetzt 
   	            	int nVl = npNumber.getValue();
   	            	int nNa = npDigit.getValue();

   	            	// Rebuilds the value from both wheels: integer 42 and tenths 7 give 42 + 7/10
   	            	// = 42.7. The comma replacement lets a comma-formatted string parse with a
   	            	// decimal point.
   	            	double val = Double.parseDouble(numsN[nVl].replace(",", ".")) + Double.parseDouble(numsD[nNa].replace(",", "."))/10;   	        		
   	        		// actValue writes the value into of for this mode, and the redraw that follows
   	        		// shows it in the row.
   	        		fea.actValue(ID, val);

   	        		fea.setContents();
   	            }
   	        });

	    	al_builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    	{
   	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) 
   	            {
   	                dialog.cancel();
   	            }
   	        });

	    	// create alert dialog
	    	AlertDialog alertDialog = al_builder.create();

	    	// show it
	    	alertDialog.show();					    				
	}
}

/*
 * Shows one weight entry, held in the static field ow, as a list of tappable rows, lets the user
 * change each value in memory through a dialog, and writes the entry through Global.aw when the
 * screen is left. On every onStart, setContents rebuilds the rows and gives each one a MODES
 * ordinal as its view id. onClick uses that id to pick a dialog: a date/time picker, a comment
 * box, a delete confirmation, or the two-wheel number picker built by showNumberPickerFor. The
 * picker's OK button hands the chosen number to actValue, which calls the setter for the
 * configured unit, and setContents then redraws the rows. Leaving the screen goes through
 * onBackPressed(View) and then onSavePressed, which saves unless the entry was deleted; callers
 * must set ow and wa before the screen starts.
 */
package com.mivotix.ibody.app.Weights;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

public class WeightEditActivity extends Activity implements View.OnClickListener {
    /**
     * The entry being edited. setContents reads it on every onStart and each dialog writes into
     * it, so it must hold an entry before this screen starts; changes reach storage only in
     * onSavePressed.
     */
    public static OneWeight ow;
    /**
     * The list screen that opened this one; onSavePressed and the delete dialog set its
     * bDoReloadData flag, so it must be set before either runs.
     */
    public static WeightsActivity wa;
    /**
     * The running instance, set in onCreate; the dialog listeners call actValue and setContents
     * through it.
     */
    public static WeightEditActivity wea;
    /**
     * Set to true only by the delete confirmation. It stops onSavePressed from saving the deleted
     * entry again and keeps onDestroy from cancelling the delete toast. onCreate resets it because
     * the field is static and would otherwise keep its value from an earlier screen.
     */
    public static Boolean bDoNotSaveCauseDeleted;
    /**
     * Filled with the entry's year, month and day each time the date row is tapped; the date
     * dialog itself works from its own local values.
     */
    private int mYear, mMonth, mDay;

    /**
     * Row kinds; each ordinal (DATUM 0 up to LOESCHEN 12) is used as the view id of its row
     * button, which is how onClick tells the rows apart.
     */
    private enum MODES {DATUM, GEWICHT, FETT, WASSER, KNOCHEN, MUSKELN, TAILLE, HUEFTE, ARM, BEIN, BRUST, KOMMENTAR, LOESCHEN}

    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight_edit);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // The save icon is made transparent here; onSavePressed turns it grey when saving starts.
        ImageView imageViewSaveButton = ((ImageView) findViewById(R.id.ivSaveButton));
        if (imageViewSaveButton != null) {
            imageViewSaveButton.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
        }
        bDoNotSaveCauseDeleted = false;  // to block the save if deleted
        // Published so that the anonymous dialog listeners can reach this instance.
        wea = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {  // handle BACK like the back button of the screen
            this.onBackPressed(null);
            // The key is consumed here, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes a View, so it does not override Activity.onBackPressed(); onKeyDown routes the
     * hardware back key here with a null view. In the ATTRAC version a dialog asks first:
     * Speichern saves and leaves, while the negative button has no listener, so it only closes the
     * dialog and the user stays on the screen.
     */
    public void onBackPressed(View v) {
        if (Global.vVersion == Global.VERSION.ATTRAC) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.quit)
                    .setMessage(R.string.EingabeBeenden)
                    .setPositiveButton(R.string.Speichern, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            onSavePressed(null);
                        }
                    })
                    .setNegativeButton(R.string.nein, null)
                    .show();
        } else {  // otherwise -> do save
            // Every other version saves and leaves at once, with no question.
            onSavePressed(v);
        }

    }

    /**
     * Leaves the screen and stores ow. It runs the default back handling of Activity, swaps in the
     * right-side slide animation, then saves unless the entry was deleted. It also tells the list
     * screen to reload, but only when wa.nAnzRecordsInChild is zero; otherwise bDoReloadData is
     * set to false.
     */
    public void onSavePressed(View view) {
        ((ImageView) findViewById(R.id.ivSaveButton)).setBackgroundColor(getResources().getColor(R.color.textcolor_grey));
        // Calls Activity's own onBackPressed(), not the one-argument method above, so this does
        // not loop back into the confirmation dialog.
        WeightEditActivity.super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        if (!bDoNotSaveCauseDeleted) {
            Global.aw.saveOneWeight(ow);
        }
        // A plain assignment, so an earlier true value is overwritten with false when
        // nAnzRecordsInChild is not zero.
        wa.bDoReloadData = (wa.nAnzRecordsInChild == 0);
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rows are rebuilt on each start, so ow's current values are shown again after the
        // screen returns from the background.
        setContents();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any toast stored in Global.mainToast is cancelled when this screen is destroyed, unless
        // this screen deleted its entry and that message must stay visible.
        if (Global.mainToast != null && !bDoNotSaveCauseDeleted) Global.mainToast.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds one row button per field of ow in a fixed order. Date, weight, comment and delete are
     * always present. Fat appears when its field is enabled in Global.aw. In the lite version a
     * single info text takes the place of all the water-to-breast rows; otherwise each of those
     * appears only when its field is enabled. Every button that is not the delete row opens its
     * dialog through onClick.
     */
    protected void setContents() {
        LinearLayout linLayoutBaseLayout = (LinearLayout) findViewById(R.id.we_base_layout);
        // Clears the old rows first; every dialog calls this method again after a change, and
        // without the clear the rows would be added a second time.
        linLayoutBaseLayout.removeAllViews();
        Button buttonNew;
        TextView textView;
        LayoutInflater inflater = LayoutInflater.from(this);

        // existing values
        buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
        // Each row shows a label and, beneath it, the current value in the second text color;
        // getEntry builds that HTML.
        buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Datum), ow.getDateAsString())));
        buttonNew.setId(MODES.DATUM.ordinal());
        buttonNew.setOnClickListener(this);
        linLayoutBaseLayout.addView(buttonNew);

        buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
        // The weight row has no isFieldEnabled check, so it is shown even when every optional
        // field is off.
        buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Gewicht), ow.getWeightConverted())));
        buttonNew.setId(MODES.GEWICHT.ordinal());
        buttonNew.setOnClickListener(this);
        linLayoutBaseLayout.addView(buttonNew);

        // isFieldEnabled is given a GRAPHICMODES ordinal, while the row id uses the MODES ordinal,
        // so the two enums are kept apart here.
        if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal())) {
            buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
            buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Fettanteil), ow.getFatConverted())));
            buttonNew.setId(MODES.FETT.ordinal());
            buttonNew.setOnClickListener(this);
            linLayoutBaseLayout.addView(buttonNew);
        }

        // Lite version: one info text, built without an arrow and without a click listener,
        // replaces the optional body-measure rows, so these values cannot be edited in lite mode.
        if (Global.isLiteVersion) {
            textView = (TextView) inflater.inflate(R.layout.theme_details_without_arrow, linLayoutBaseLayout, false);
            textView.setText(getString(R.string.LiteInfoWeight));
            textView.setPadding(35, 10, 25, 10);
            textView.setTextColor(getResources().getColor(R.color.textcolor_white));
            linLayoutBaseLayout.addView(textView);
        } else {
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Wasseranteil), ow.getWaterConverted())));
                buttonNew.setId(MODES.WASSER.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Knochenanteil), ow.getBonesConverted())));
                buttonNew.setId(MODES.KNOCHEN.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Muskelanteil), ow.getMusclesConverted())));
                buttonNew.setId(MODES.MUSKELN.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Taillenumfang), ow.getWaistConverted())));
                buttonNew.setId(MODES.TAILLE.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Hueftumfang), ow.getHipConverted())));
                buttonNew.setId(MODES.HUEFTE.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Oberarmumfang), ow.getArmConverted())));
                buttonNew.setId(MODES.ARM.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Oberschenkelumfang), ow.getLegConverted())));
                buttonNew.setId(MODES.BEIN.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
            if (Global.aw.isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())) {
                buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
                buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Brustumfang), ow.getBreastConverted())));
                buttonNew.setId(MODES.BRUST.ordinal());
                buttonNew.setOnClickListener(this);
                linLayoutBaseLayout.addView(buttonNew);
            }
        }

        // The comment row is always added, after all optional rows.
        buttonNew = (Button) inflater.inflate(R.layout.theme_details, linLayoutBaseLayout, false);
        buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Kommentar), ow.getComment())));
        buttonNew.setId(MODES.KOMMENTAR.ordinal());
        buttonNew.setOnClickListener(this);
        linLayoutBaseLayout.addView(buttonNew);

        // delete
        buttonNew = (Button) inflater.inflate(R.layout.theme_details_without_arrow, linLayoutBaseLayout, false);
        // The delete row uses the layout without an arrow and red text, but like the others it
        // takes its MODES id and this activity as its click listener.
        buttonNew.setText(Html.fromHtml(getEntry(getString(R.string.Eintrag_loeschen), getString(R.string.Eintrag_loeschen_subtext))));
        buttonNew.setId(MODES.LOESCHEN.ordinal());
        buttonNew.setOnClickListener(this);
        buttonNew.setTextColor(getResources().getColor(R.color.textcolor_red));
        linLayoutBaseLayout.addView(buttonNew);
    }

    /**
     * Returns two lines of HTML for Html.fromHtml: entryText1, then after a line break and three
     * non-breaking spaces, entryText2 in small type in the textcolor2 color. Neither text is
     * escaped, so any markup inside the values is read as HTML.
     */
    private String getEntry(final String entryText1, String entryText2) {
        // getColor returns an ARGB int; %X prints it as hex and substring(2) drops the two alpha
        // digits. Example: opaque grey 0xFF808080 prints as "FF808080", which becomes "808080" and
        // ends up in the tag as #808080.
        final String color = String.format("%X", getResources().getColor(R.color.textcolor2)).substring(2);
        return String.format("%s<br>&nbsp;&nbsp;&nbsp;<font color=\"#%s\"><small>%s</small></font>", entryText1, color, entryText2);
    }

    // **********************************************************************************************************************************
    // *********************   a button was pressed    **************************************************************
    // **********************************************************************************************************************************
    @Override
    public void onClick(View v) {
        // Passed as the lower bound of each picker; the picker wheel always starts at 0.
        int nNull = 0;
        int nTen, nTwenty, nThirty, nFourty;

        // The branches test the row id, which setContents set to a MODES ordinal. Every numeric
        // branch picks a range, a question and four quick-pick values from the unit settings, then
        // opens showNumberPickerFor. If a setting has neither expected value, no dialog opens.
        if (v.getId() == MODES.DATUM.ordinal()) {
            // Move the pointer of the oldDate with the Date from the clicked list item
            final Calendar oldDate = Calendar.getInstance();
            // Each branch reads ow afresh, so any edit made earlier on this screen is shown.
            oldDate.setTime(ow.getDateAsDate());
            // Get the oldDate's current values
            mYear = oldDate.get(Calendar.YEAR);
            mMonth = oldDate.get(Calendar.MONTH);
            mDay = oldDate.get(Calendar.DAY_OF_MONTH);

            final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
            final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

            // get values from selected item
            Calendar date = Calendar.getInstance();
            date.setTime(ow.getDateAsDate());
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            int hour = date.get(Calendar.HOUR_OF_DAY);
            int minute = date.get(Calendar.MINUTE);

            // Calendar months count from 0, and DatePicker also uses 0-based months, so month
            // passes through unchanged.
            datePicker.updateDate(year, month, day);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            // The time is shown on a 24-hour clock and stored with HOUR_OF_DAY.
            timePicker.setIs24HourView(true);

            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The five-argument GregorianCalendar sets seconds and milliseconds to zero;
                    // for example, 14:05:37 becomes 14:05:00 once the date is confirmed, even if
                    // the user left the pickers alone.
                    Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());

                    // Only ow in memory changes here; nothing is stored until onSavePressed.
                    ow.setDate(calendar.getTime());
                    wea.setContents();  // to refill the fileds with (maybe changed) values
                    alertDialog.dismiss();
                }
            });
            // The dialog has no buttons of its own, so the date_time_set view in the layout is the
            // only control that applies a change; closing the dialog any other way keeps the old
            // date.
            alertDialog.setView(dialogView);
            alertDialog.show();


        } // DATUM
        else if (v.getId() == MODES.GEWICHT.ordinal()) {
            if (Global.so.pWeightUnit == Constants.KG) {
                // Kilograms: the wheel runs from 0 to 349, plus one decimal from the second wheel,
                // with quick picks at 50, 65, 80 and 100.
                showNumberPickerFor(MODES.GEWICHT.ordinal(), nNull, 350, R.string.Gewicht_eingabe_frage_in_kg, 50, 65, 80, 100, ow.getWeightvalueinKG());
            } else if (Global.so.pWeightUnit == Constants.POUND) {
                // Pounds use twice the kilogram range, 0 to 699, with larger quick picks.
                showNumberPickerFor(MODES.GEWICHT.ordinal(), nNull, 700, R.string.Gewicht_eingabe_frage_in_pfund, 100, 130, 160, 200, ow.getWeightvalueinPound());
            }

        } // GEWICHT
        else if (v.getId() == MODES.FETT.ordinal()) {
            // Fat, water, bones and muscles share one layout: absolute values follow the weight
            // unit (0–99 kg or 0–199 lb), and relative values are percentages from 0 to 99.
            if (Global.so.pFatEntry == Constants.ABSOLUTE) {
                if (Global.so.pWeightUnit == Constants.KG) {
                    showNumberPickerFor(MODES.FETT.ordinal(), nNull, 100, R.string.Fett_eingabe_frage_in_kg, 5, 15, 25, 35, ow.getFatAbsoluteinkg());
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    showNumberPickerFor(MODES.FETT.ordinal(), nNull, 200, R.string.Fett_eingabe_frage_in_pfund, 10, 30, 50, 70, ow.getFatAbsoluteinlb());
                }
            } else if (Global.so.pFatEntry == Constants.RELATIVE) {
                showNumberPickerFor(MODES.FETT.ordinal(), nNull, 100, R.string.Fett_eingabe_frage_in_prozent, 5, 15, 25, 35, ow.getFatRelativeinProzent());
            }

        } // FETT
        else if (v.getId() == MODES.WASSER.ordinal()) {
            if (Global.so.pWaterEntry == Constants.ABSOLUTE) {
                // absolute
                if (Global.so.pWeightUnit == Constants.KG) {
                    showNumberPickerFor(MODES.WASSER.ordinal(), nNull, 100, R.string.Wasser_eingabe_frage_in_kg, 5, 15, 25, 35, ow.getWaterAbsoluteinkg());
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    showNumberPickerFor(MODES.WASSER.ordinal(), nNull, 200, R.string.Wasser_eingabe_frage_in_pfund, 10, 30, 50, 70, ow.getWaterAbsoluteinlb());
                }
            } else if (Global.so.pWaterEntry == Constants.RELATIVE) {
                // relative
                showNumberPickerFor(MODES.WASSER.ordinal(), nNull, 100, R.string.Wasser_eingabe_frage_in_prozent, 5, 15, 25, 35, ow.getWaterRelativeinProzent());
            }

        } // WASSER
        else if (v.getId() == MODES.KNOCHEN.ordinal()) {
            if (Global.so.pBonesEntry == Constants.ABSOLUTE) {
                // absolute
                if (Global.so.pWeightUnit == Constants.KG) {
                    showNumberPickerFor(MODES.KNOCHEN.ordinal(), nNull, 100, R.string.Knochen_eingabe_frage_in_kg, 5, 15, 25, 35, ow.getBonesAbsoluteinkg());
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    showNumberPickerFor(MODES.KNOCHEN.ordinal(), nNull, 200, R.string.Knochen_eingabe_frage_in_pfund, 10, 30, 50, 70, ow.getBonesAbsoluteinlb());
                }
            } else if (Global.so.pBonesEntry == Constants.RELATIVE) {
                // relative
                showNumberPickerFor(MODES.KNOCHEN.ordinal(), nNull, 100, R.string.Knochen_eingabe_frage_in_prozent, 5, 15, 25, 35, ow.getBonesRelativeinProzent());
            }

        } // KNOCHEN
        else if (v.getId() == MODES.MUSKELN.ordinal()) {
            if (Global.so.pMuscleEntry == Constants.ABSOLUTE) {
                // absolute
                if (Global.so.pWeightUnit == Constants.KG) {
                    showNumberPickerFor(MODES.MUSKELN.ordinal(), nNull, 100, R.string.Muskel_eingabe_frage_in_kg, 5, 15, 25, 35, ow.getMusclesAbsoluteinkg());
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    showNumberPickerFor(MODES.MUSKELN.ordinal(), nNull, 200, R.string.Muskel_eingabe_frage_in_pfund, 10, 30, 50, 70, ow.getMusclesAbsoluteinlb());
                }
            } else if (Global.so.pMuscleEntry == Constants.RELATIVE) {
                // relative
                showNumberPickerFor(MODES.MUSKELN.ordinal(), nNull, 100, R.string.Muskel_eingabe_frage_in_prozent, 5, 15, 25, 35, ow.getMusclesRelativeinProzent());
            }

        } // MUSKELN
        else if (v.getId() == MODES.TAILLE.ordinal()) {
            // Girth rows follow pUnits and not pWeightUnit: centimetres when metric, inches when
            // imperial, each with a range and quick picks that suit the body part.
            if (Global.so.pUnits == Constants.METRIC) {
                nTen = 60;
                nTwenty = 80;
                nThirty = 100;
                nFourty = 120;
                // Waist in cm: wheel 0–199, quick picks 60, 80, 100, 120. Each quick value must
                // stay below upper, because showNumberPickerFor uses it as an index into the value
                // list.
                showNumberPickerFor(MODES.TAILLE.ordinal(), nNull, 200, R.string.Taille_eingabe_frage_in_cm, nTen, nTwenty, nThirty, nFourty, ow.getWaistinCM());
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                nTen = 30;
                nTwenty = 40;
                nThirty = 50;
                nFourty = 60;
                showNumberPickerFor(MODES.TAILLE.ordinal(), nNull, 150, R.string.Taille_eingabe_frage_in_in, nTen, nTwenty, nThirty, nFourty, ow.getWaistinInch());
            }

        } // TAILLE
        else if (v.getId() == MODES.HUEFTE.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                nTen = 60;
                nTwenty = 80;
                nThirty = 100;
                nFourty = 120;
                showNumberPickerFor(MODES.HUEFTE.ordinal(), nNull, 200, R.string.Huefte_eingabe_frage_in_cm, nTen, nTwenty, nThirty, nFourty, ow.getHipinCM());
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                nTen = 30;
                nTwenty = 40;
                nThirty = 50;
                nFourty = 60;
                showNumberPickerFor(MODES.HUEFTE.ordinal(), nNull, 150, R.string.Huefte_eingabe_frage_in_in, nTen, nTwenty, nThirty, nFourty, ow.getHipinInch());
            }

        } // HÜFTE
        else if (v.getId() == MODES.ARM.ordinal()) {
            // Upper arm and thigh get smaller ranges than waist, hip and chest: 0–149 cm or 0–99
            // in.
            if (Global.so.pUnits == Constants.METRIC) {
                nTen = 30;
                nTwenty = 40;
                nThirty = 50;
                nFourty = 60;
                showNumberPickerFor(MODES.ARM.ordinal(), nNull, 150, R.string.Oberarm_eingabe_frage_in_cm, nTen, nTwenty, nThirty, nFourty, ow.getArminCM());
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                nTen = 15;
                nTwenty = 20;
                nThirty = 25;
                nFourty = 30;
                showNumberPickerFor(MODES.ARM.ordinal(), nNull, 100, R.string.Oberarm_eingabe_frage_in_in, nTen, nTwenty, nThirty, nFourty, ow.getArminInch());
            }

        } // ARM
        else if (v.getId() == MODES.BEIN.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                nTen = 30;
                nTwenty = 40;
                nThirty = 50;
                nFourty = 60;
                showNumberPickerFor(MODES.BEIN.ordinal(), nNull, 150, R.string.Oberschenkel_eingabe_frage_in_cm, nTen, nTwenty, nThirty, nFourty, ow.getLeginCM());
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                nTen = 15;
                nTwenty = 20;
                nThirty = 25;
                nFourty = 30;
                showNumberPickerFor(MODES.BEIN.ordinal(), nNull, 100, R.string.Oberschenkel_eingabe_frage_in_in, nTen, nTwenty, nThirty, nFourty, ow.getLeginInch());
            }

        } // BEIN
        else if (v.getId() == MODES.BRUST.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                nTen = 60;
                nTwenty = 80;
                nThirty = 100;
                nFourty = 120;
                showNumberPickerFor(MODES.BRUST.ordinal(), nNull, 200, R.string.Brustumfang_eingabe_frage_in_cm, nTen, nTwenty, nThirty, nFourty, ow.getBreastinCM());
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                nTen = 30;
                nTwenty = 40;
                nThirty = 50;
                nFourty = 60;
                showNumberPickerFor(MODES.BRUST.ordinal(), nNull, 150, R.string.Brustumfang_eingabe_frage_in_in, nTen, nTwenty, nThirty, nFourty, ow.getBreastinInch());
            }

        } // BRUST
        else if (v.getId() == MODES.KOMMENTAR.ordinal()) {
            // The comment is edited as free text in a dialog that only closes through its buttons.
            View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_comment, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(textEntryView);
            final EditText input = (EditText) textEntryView.findViewById(R.id.tv_alert_text_input);
            ((TextView) textEntryView.findViewById(R.id.tv_alert_text_titel)).setText(R.string.Kommentar_eingabe_frage);
            // The box starts with the current comment, so OK with no edits keeps it as it was.
            input.setText(ow.getComment());
            builder.setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The text is stored as typed, with no trimming; an empty box stores
                            // an empty comment.
                            ow.setComment(input.getText().toString());
                            wea.setContents();  // to refill the fileds with (maybe changed) values
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        } // KOMMENTAR
        else if (v.getId() == MODES.LOESCHEN.ordinal()) {
            // Deleting needs a confirmation; both button labels are upper-cased at run time.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Datensatz_loeschen);
            builder.setMessage(R.string.Datensatz_loeschen_subtext)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ja).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The entry is removed through Global.aw at once, before the screen
                            // closes, so a later onSavePressed must not write it back; the flag
                            // set next stops that.
                            Global.aw.deleteOneWeight(ow);
                            bDoNotSaveCauseDeleted = true;  // to block the save if deleted
                            dialog.dismiss();
                            Global.mainToast = Toast.makeText(wea, R.string.BeimLoeschen, Toast.LENGTH_LONG);
                            Global.mainToast.show();
                            // Finishes directly, without going through onSavePressed, so no save
                            // is made; the list reloads without the deleted entry.
                            wa.bDoReloadData = true;
                            wea.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.nein).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();

        } // LOESCHEN
    }

    /**
     * Writes a value from the number picker into ow. nWhatToDo is a MODES ordinal; the unit is
     * picked from the same settings as in onClick, but read at the moment OK is pressed. Example:
     * with pWeightUnit KG, GEWICHT and 72.5 call setWeightvalueinKG(72.5). An id with no branch,
     * or a setting with an unexpected value, changes nothing.
     */
    protected void actValue(int nWhatToDo, double d) {
        if (nWhatToDo == MODES.GEWICHT.ordinal()) {
            if (Global.so.pWeightUnit == Constants.KG) {
                ow.setWeightvalueinKG(d);
            } else if (Global.so.pWeightUnit == Constants.POUND) {
                ow.setWeightvalueinPound(d);
            }

        } else if (nWhatToDo == MODES.FETT.ordinal()) {
            // Fat is stored either as an absolute mass in the weight unit or as a percentage, as
            // pFatEntry chooses; the same rule holds for bones and muscles below.
            if (Global.so.pFatEntry == Constants.ABSOLUTE) {
                if (Global.so.pWeightUnit == Constants.KG) {
                    ow.setFatAbsoluteinkg(d);
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    ow.setFatAbsoluteinlb(d);
                }
            } else if (Global.so.pFatEntry == Constants.RELATIVE) {
                ow.setFatRelativeinProzent(d);
            }

        } else if (nWhatToDo == MODES.WASSER.ordinal()) {
            // The absolute branch here selects kilograms or pounds from pWeightUnit. The matching
            // branch in onClick reads pWeightUnit too.
            if (Global.so.pWaterEntry == Constants.ABSOLUTE) {
                if (Global.so.pWeightUnit == Constants.KG) {
                    ow.setWaterAbsoluteinkg(d);
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    ow.setWaterAbsoluteinlb(d);
                }
            } else if (Global.so.pWaterEntry == Constants.RELATIVE) {
                ow.setWaterRelativeinProzent(d);
            }

        } else if (nWhatToDo == MODES.KNOCHEN.ordinal()) {
            if (Global.so.pBonesEntry == Constants.ABSOLUTE) {
                if (Global.so.pWeightUnit == Constants.KG) {
                    ow.setBonesAbsoluteinkg(d);
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    ow.setBonesAbsoluteinlb(d);
                }
            } else if (Global.so.pBonesEntry == Constants.RELATIVE) {
                ow.setBonesRelativeinProzent(d);
            }

        } else if (nWhatToDo == MODES.MUSKELN.ordinal()) {
            if (Global.so.pMuscleEntry == Constants.ABSOLUTE) {
                if (Global.so.pWeightUnit == Constants.KG) {
                    ow.setMusclesAbsoluteinkg(d);
                } else if (Global.so.pWeightUnit == Constants.POUND) {
                    ow.setMusclesAbsoluteinlb(d);
                }
            } else if (Global.so.pMuscleEntry == Constants.RELATIVE) {
                ow.setMusclesRelativeinProzent(d);
            }

        } else if (nWhatToDo == MODES.TAILLE.ordinal()) {
            // Girths take centimetres or inches from pUnits, matching the range the picker showed.
            if (Global.so.pUnits == Constants.METRIC) {
                ow.setWaistinCM(d);
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                ow.setWaistinInch(d);
            }
        } else if (nWhatToDo == MODES.HUEFTE.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                ow.setHipinCM(d);
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                ow.setHipinInch(d);
            }
        } else if (nWhatToDo == MODES.ARM.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                ow.setArminCM(d);
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                ow.setArminInch(d);
            }
        } else if (nWhatToDo == MODES.BEIN.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                ow.setLeginCM(d);
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                ow.setLeginInch(d);
            }
        } else if (nWhatToDo == MODES.BRUST.ordinal()) {
            if (Global.so.pUnits == Constants.METRIC) {
                ow.setBreastinCM(d);
            } else if (Global.so.pUnits == Constants.IMPERIAL) {
                ow.setBreastinInch(d);
            }
        }
    }

    /**
     * Builds a picker with two wheels: npNumber for the whole part, 0 to upper-1, and npDigit for
     * tenths, 0 to 9. The four quick buttons jump npNumber to nTen to nFourty, and a zero button
     * sets it to 0. OK rebuilds the value as number + digit/10, passes it to actValue with modeId,
     * and redraws the rows. Cancel leaves ow as it was.
     */
    protected void showNumberPickerFor(final int modeId, int lower, int upper, int question, int nTen, int nTwenty, int nThirty, int nFourty, double currentValue) {
        // Entry i holds the text of i, so the position on the wheel equals the number it shows;
        // the OK handler and the quick buttons rely on that.
        final String[] valuesNumber = new String[upper];
        final String[] valuesDigit = new String[10];
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_number, null);

        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(this);
        pickerBuilder.setView(textEntryView);
        TextView tv = (TextView) textEntryView.findViewById(R.id.tv_alert_text_titel);
        final NumberPicker npNumber = (NumberPicker) textEntryView.findViewById(R.id.npNumber);
        final NumberPicker npDigit = (NumberPicker) textEntryView.findViewById(R.id.npDigit);
        tv.setText(question);

        // fill values of Digitspinner
        for (int i = 0; i < valuesDigit.length; i++) {
            valuesDigit[i] = String.format("%d", i);
        }
        final List<String> listValuesDigit = Arrays.asList(valuesDigit);
        // With max 9, min 0 and ten labels, the number of labels matches the range; NumberPicker
        // needs that when setDisplayedValues is used.
        npDigit.setMaxValue(valuesDigit.length - 1);
        npDigit.setMinValue(0);
        // Wrapping is off, so the wheels stop at 0 and at the maximum rather than going round.
        npDigit.setWrapSelectorWheel(false);
        npDigit.setDisplayedValues(valuesDigit);
        // Blocking focus on the children keeps the picker's inner text field from taking keyboard
        // input, so values come only from spinning or from the buttons.
        npDigit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // fill values of Numberspinner
        for (int i = 0; i < valuesNumber.length; i++) {
            valuesNumber[i] = String.format("%d", i);
        }
        final List<String> listValuesNumber = Arrays.asList(valuesNumber);
        npNumber.setMaxValue(valuesNumber.length - 1);
        npNumber.setMinValue(0);
        npNumber.setWrapSelectorWheel(false);
        npNumber.setDisplayedValues(valuesNumber);
        npNumber.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // 0-knopf
        Button button = (Button) textEntryView.findViewById(R.id.btnNullSetter);
        button.setText("0");
        // The zero button sets only the whole part; the tenths wheel keeps its value.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                npNumber.setValue(0);
            }
        });
        // first button
        final Button btnFirstQuarter = (Button) textEntryView.findViewById(R.id.btnFirstQuarter);
        // The label is the list entry at index nTen, which is the text of nTen itself; nTen must
        // be less than upper or get throws.
        btnFirstQuarter.setText(listValuesNumber.get(nTen));
        btnFirstQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the button's label up again in the value list to find the wheel position.
                int newValue = listValuesNumber.indexOf(btnFirstQuarter.getText());
                npNumber.setValue(newValue);
            }
        });
        // second button
        final Button btnSecondQuarter = (Button) textEntryView.findViewById(R.id.btnSecondQuarter);
        btnSecondQuarter.setText(listValuesNumber.get(nTwenty));
        btnSecondQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = listValuesNumber.indexOf(btnSecondQuarter.getText());
                npNumber.setValue(newValue);
            }
        });
        // third button
        final Button btnThirdQuarter = (Button) textEntryView.findViewById(R.id.btnThirdQuarter);
        btnThirdQuarter.setText(listValuesNumber.get(nThirty));
        btnThirdQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = listValuesNumber.indexOf(btnThirdQuarter.getText());
                npNumber.setValue(newValue);
            }
        });
        // fourth button
        final Button btnForthQuarter = (Button) textEntryView.findViewById(R.id.btnForthQuarter);
        btnForthQuarter.setText(listValuesNumber.get(nFourty));
        btnForthQuarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = listValuesNumber.indexOf(btnForthQuarter.getText());
                npNumber.setValue(newValue);
            }
        });

        // Split number to numberpicker number + digit
        int number = (int) currentValue;
        // Splits the stored value into whole part and tenths. Example: 72.46 gives number 72, 10 ×
        // 0.46 = 4.6, rounded to 5, so the wheels show 72 and 5. The tenths are rounded, not cut
        // off.
        int digitAsInt = (int) Math.round(10 * (currentValue - number));
        // Example: 72.96 gives 9.6, which rounds to 10; that carries to number 73 with digit 0,
        // since the digit wheel has no entry for 10.
        if (digitAsInt == 10) {  // rounding carried over into the integer part
            number++;
            digitAsInt = 0;
        }
        // The value is found by its text. If it lies outside 0 to upper-1, indexOf returns -1;
        // with wrapping off, NumberPicker clamps that to its minimum, so the wheel shows 0.
        int nPositionNumber = listValuesNumber.indexOf(String.format("%d", number));
        int nPositionDigit = listValuesDigit.indexOf(String.format("%d", digitAsInt));

        // The wheels are set only after their ranges and labels are in place, since setValue is
        // limited to the current min and max.
        npNumber.setValue(nPositionNumber);  // set the value as the current value
        npDigit.setValue(nPositionDigit);  // set the value as the current value

        // The dialog can be left only through OK or cancel.
        pickerBuilder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int nNumber = npNumber.getValue();
                        int nDigit = npDigit.getValue();
                        // Reads the chosen labels back and parses them. Example: wheel 72 and
                        // digit 5 give 72 + 5/10 = 72.5. The largest value reachable is upper-1 +
                        // 0.9, for example 349.9 kg.
                        double newValue = Double.parseDouble(valuesNumber[nNumber].replace(",", "."))
                                + (Double.parseDouble(valuesDigit[nDigit].replace(",", ".")) / 10);

                        // modeId is final and captured, so OK always writes the field the dialog
                        // was opened for, even if another dialog was opened later.
                        wea.actValue(modeId, newValue);
                        wea.setContents();  // to refill the fileds with (maybe changed) values
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        pickerBuilder.create().show();
    }
}

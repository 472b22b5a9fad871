/*
 * Holds the settings of one sport type as public boxed numbers and strings: calorie rates,
 * heart-rate limits, display flags, option lists and tracking intervals. It also has helpers that
 * derive values from these settings. setDefaultEntryFields builds strEntryFields from
 * sportEntryName, and isFieldEnabled later parses that same string. strEntryFields must therefore
 * be filled by one of those setters before any lookup. getCalories turns the two calorie-rate
 * fields into a figure for a given body weight and intensity.
 */
package com.mivotix.ibody.app.Sports;

import com.mivotix.ibody.app.Constants;

import java.util.ArrayList;
import java.util.List;

public class OneSport {
    /**
     * OneTrack.saveTrack passes this string as the sport ID of the fitness record it stores.
     */
    public String myid;

    public Number idNo;
    public Number bikeCircumstanceincm = 0;
    public Number caloriesIncreasingEvery5kg = 0;
    public Number caloriesPerMinto60kg = 0;
    /**
     * When 0, OneTrack.saveTrack computes calories through getCalories; any other value means
     * setCalories is not called there.
     */
    public Number enterCaloriesManually = 0;
    public Number getLengthFromBC = 0;
    public Number getLengthFromFP = 0;
    public Number getSpeedFromBC = 0;
    public Number getSpeedFromFP = 0;
    public Number mes_unit = 0;
    /**
     * Minimum number of seconds between stored heart-rate samples; OneTrack.addHFEntry raises
     * values below 3 to 3.
     */
    public Number nHFFrequency = 0;
    public Number nHFLimitWarnings = 0;
    public Number nHFLowerLimit = 0;
    public Number nHFUpperLimit = 0;
    public String opt_kind1 = "";
    public String opt_kind2 = "";
    public String opt_kind3 = "";
    public String opt_kind4 = "";
    public String opt_kind5 = "";
    public String opt_shoes1 = "";
    public String opt_shoes2 = "";
    public String opt_shoes3 = "";
    public String opt_shoes4 = "";
    public String opt_shoes5 = "";
    public String sportEntryName = "";
    public Number strideCorrection = 0;
    /**
     * Minimum number of seconds between recorded route lines; OneTrack.actTrackLocation raises
     * values below 10 to 10.
     */
    public Number track_interval = 0;
    public Number usernumber;
    public Number showHours = 0;
    public Number showMinutes = 0;
    public Number showSeconds = 0;
    /**
     * Null until setDefaultEntryFields or setStrEntryFields runs; isFieldEnabled splits it, so
     * calling that first throws a NullPointerException.
     */
    public String strEntryFields;

    public OneSport() {

    }

    /**
     * Multiplies the stored centimetre value by Constants.CM_IN_INCH and returns the result boxed
     * as a Double.
     */
    public Number bikeCircumstanceininch() {
        double val = bikeCircumstanceincm.doubleValue();
        val *= Constants.CM_IN_INCH;    //von CM auf inch umrechnen

        return val;
    }

    /**
     * Only a stored value of exactly 1 counts as enabled; 0, 2 or any other number yields false,
     * and the minute and second flags follow the same rule.
     */
    public boolean bShowHours() { //Beispiel für eine "Aufrufmethode" für häufig genutzte Flags
        return (showHours.shortValue() == 1 ? true : false);
    }

    public boolean bShowMinutes() { //Beispiel für eine "Aufrufmethode" für häufig genutzte Flags
        return (showMinutes.shortValue() == 1 ? true : false);
    }

    public boolean bShowSeconds() { //Beispiel für eine "Aufrufmethode" für häufig genutzte Flags
        return (showSeconds.shortValue() == 1 ? true : false);
    }

    /**
     * Builds one entry per graph mode in the form ordinal|label|flag, where flag 1 shows the field
     * by default and 0 hides it, and picks each flag from sportEntryName. For example, Radfahren
     * gets length, speed, max speed, height difference and cadence switched on, while shoes and
     * steps stay off.
     */
    public void setDefaultEntryFields() {
        List<String> lst = new ArrayList<String>();
        lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_CALORIES.ordinal(), "Kalorien"));    //Defaultmässig einschalten:
        lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_TIME.ordinal(), "Zeit"));            //Defaultmässig einschalten:
        // The listed names get length, speed and max speed with flag 1; any other name, including
        // the empty default, gets the same three fields with flag 0, so each mode is present
        // either way.
        if (sportEntryName.equals("Bergwandern") ||
                sportEntryName.equals("Inline Skaten") ||
                sportEntryName.equals("Joggen") ||
                sportEntryName.equals("Radfahren") ||
                sportEntryName.equals("Schwimmen") ||
                sportEntryName.equals("Ski Langlauf") ||
                sportEntryName.equals("Skifahren") ||
                sportEntryName.equals("Walken") ||
                sportEntryName.equals("Wandern") ||
                sportEntryName.equals("Skitouren") ||
                sportEntryName.equals("Snowboarden") ||
                sportEntryName.equals("Schneeschuhwandern") ||
                sportEntryName.equals("Rudern")) {
            lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal(), "Länge"));                            //Defaultmässig einschalten:
            lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_SPEED.ordinal(), "Geschwindigkeit"));                //Defaultmässig einschalten:
            lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_MAXSPEED.ordinal(), "Max. Geschwindigkeit"));        //Defaultmässig einschalten:
        }
        else {
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal(), "Länge"));
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_SPEED.ordinal(), "Geschwindigkeit"));
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_MAXSPEED.ordinal(), "Max. Geschwindigkeit"));
        }
        // A narrower set of names switches on the height-difference field; all others add it with
        // flag 0.
        if (sportEntryName.equals("Bergwandern") ||
                sportEntryName.equals("Joggen") ||
                sportEntryName.equals("Radfahren") ||
                sportEntryName.equals("Ski Langlauf") ||
                sportEntryName.equals("Walken") ||
                sportEntryName.equals("Wandern") ||
                sportEntryName.equals("Skitouren") ||
                sportEntryName.equals("Schneeschuhwandern")) {
            lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_HEIGHTDIFF.ordinal(), "Höhenmeter"));
        }
        else {
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_HEIGHTDIFF.ordinal(), "Höhenmeter"));
        }
        lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_MAXHF.ordinal(), "Max. Herzfrequenz"));        //Defaultmässig einschalten:
        lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_AVGHF.ordinal(), "\u2205 Herzfrequenz"));    //Defaultmässig einschalten:
        lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_KIND.ordinal(), "Trainingsart"));
        if (sportEntryName.equals("Bergwandern") ||
                sportEntryName.equals("Joggen") ||
                sportEntryName.equals("Wandern")) {
            lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_SHOES.ordinal(), "Schuhe"));
        }
        else {
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_SHOES.ordinal(), "Schuhe"));
        }
        // The list holds 10 entries at this point, so this block always appends steps and cadence,
        // bringing it to 12, and the next check adds Watt as the 13th.
        if (lst.size() < 12) {
            if (sportEntryName.equals("Bergwandern") ||
                    sportEntryName.equals("Joggen") ||
                    sportEntryName.equals("Wandern")) {
                lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_STEPS.ordinal(), "Schritte"));
            }
            else {
                lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_STEPS.ordinal(), "Schritte"));
            }
            if (sportEntryName.equals("Radfahren")) {
                lst.add(String.format("%d|%s|1", Constants.GRAPHICMODES.GR_FITNESS_BIKECADENCE.ordinal(), "Trittfrequenz"));
            }
            else {
                lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_BIKECADENCE.ordinal(), "Trittfrequenz"));
            }
        }
        if (lst.size() < 13) {
            lst.add(String.format("%d|%s|0", Constants.GRAPHICMODES.GR_FITNESS_WATT.ordinal(), "Watt"));
        }

        // Reset before appending so repeated calls don't accumulate; every entry is followed by ^,
        // so the string ends with a separator after the Watt entry.
        strEntryFields = "";
        for (String s : lst) {  //alle Felder als eine Zeile Text, getrennt durch "^"
            strEntryFields += s + "^";
        }
    }

    /**
     * Scales the 60 kg per-minute rate by intensity, adds the per-5-kg increment for each 5 kg
     * above or below 60 kg, then truncates toward zero. Example: rate 10, increment 1, weight 70
     * kg and intensity 1.0 give 10 + 1 × 2 = 12. At 50 kg the same values give 8, and very low
     * weights can make the result negative.
     */
    public int getCalories(double myWeightInKG, double itsIntensity) {
        double fe;
        fe = caloriesPerMinto60kg.doubleValue() * itsIntensity;   //1.0 bedeutet 100% entsprechend "1x Werten aus Tabelle"
        fe += caloriesIncreasingEvery5kg.doubleValue() * itsIntensity * ((myWeightInKG - 60.0) / 5.0);
        return (int) fe;
    }

    public void setStrEntryFields(String value) {
        strEntryFields = value;
    }

    /**
     * Returns true only when an entry's first part equals gr_mode and its third part is 1; an
     * unknown mode or flag 0 returns false. The trailing ^ adds no empty piece because split drops
     * trailing empty strings. Each entry needs three numeric |-separated parts, and an empty
     * strEntryFields makes parseInt fail on its single empty piece.
     */
    public Boolean isFieldEnabled(int gr_mode) {  //liefert zurück, ob bei diesem Feld "Showfield" gemäss Graph_mode aktiviert ist
        String[] strData;
        strData = strEntryFields.split("\\^");  //ist ein Char! -> 1. Escape, dann Zeichen ^
        for (String strWord : strData) {
            String[] strLine = strWord.split("\\|");
            if (strLine.length > 0) {
                if (Integer.parseInt(strLine[0].toString()) == gr_mode) {
                    if (Short.parseShort(strLine[2]) == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

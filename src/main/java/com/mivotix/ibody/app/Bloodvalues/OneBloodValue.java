/*
 * Holds one blood value entry with its id, user number, comment, a time stamp in seconds and
 * measured values for blood sugar, lipids, lactate, blood pressure, pulse, temperature and oxygen
 * saturation. Blood sugar, lipid and lactate values are kept in mmol/l: the InMgdl setters divide
 * by fixed factors and the Inmgdl getters multiply by the same factors. The Converted methods
 * format a value in the unit chosen in Global.so, which is pBloodUnit for blood values and pUnits
 * for temperature. Date methods turn the stored seconds into milliseconds for Date, Calendar and
 * the formatters. getCustomContent reads the field settings to choose which value fills the
 * adapter's two extra columns.
 */
package com.mivotix.ibody.app.Bloodvalues;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// One blood value entry with unit conversions and formatting

public class OneBloodValue {

    private String myid, entrycomment;
    private double bloodsugar, cholesterol, diastol, systol, pulse, hdl, ldl, triglyceride;
    private double temperature, so2, lactate;
    /**
     * Seconds since the epoch as a double, so fractions of a second set through setDate are kept.
     */
    private double tidate;
    private short usernumber;
    private String art;
    private String monthindate;

    public String getMyid() {
        return myid;
    }

    public void setMyid(String s) {
        myid = s;
    }

    public short getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(short u) {
        usernumber = u;
    }

    /**
     * Throws a NumberFormatException when myid is null or not a decimal integer.
     */
    public Integer getMyidAsInteger() {
        return Integer.parseInt(myid);
    }

    public String getComment() {
        return entrycomment;
    }

    public void setComment(String s) {
        entrycomment = s;
    }

    // bloodsugar
    public double getBloodsugar() {
        return bloodsugar;
    }

    public double getBloodsugarInmgdl() {
        // Worked example: 5.5 mmol/l × 18.02 = 99.11, shown as "99 mg/dl".
        return bloodsugar * 18.02;
    }

    public void setBloodsugar(double b) {
        bloodsugar = b;
    }

    public void setBloodsugarInMgdl(double d) {
        // Inverse of getBloodsugarInmgdl, so passing 99.11 stores 5.5 again.
        bloodsugar = d / 18.02;
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma, as in "5,5
     * mmol/l".
     */
    public String getBloodsugarConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", bloodsugar);
        else
            return String.format("%.0f mg/dl", getBloodsugarInmgdl());
    }


    // cholesterol
    public double getCholesterol() {
        return cholesterol;
    }

    /**
     * Example: 5.0 mmol/l × 38.67 = 193.35, formatted as "193 mg/dl".
     */
    public double getCholesterolInmgdl() {
        return cholesterol * 38.67;
    }

    public String getCholesterolConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getCholesterol());
        else
            return String.format("%.0f mg/dl", getCholesterolInmgdl());
    }

    public void setCholesterol(double c) {
        cholesterol = c;
    }

    /**
     * Inverse of getCholesterolInMgdl: 193.35 mg/dl is stored as 5.0 again.
     */
    public void setCholesterolInMgdl(double d) { cholesterol = d / 38.67; }


    // blood pressure diastol
    public double getDiastol() {
        return diastol;
    }

    public String getDiastolConverted() {
        // Blood pressure is kept in mm Hg and never converted; it is only rounded to whole
        // numbers.
        return String.format("%.0f mm Hg",getDiastol());
    }

    public void setDiastol(double c) {
        diastol = c;
    }


    // hdl
    public double getHdl() {
        return hdl;
    }

    /**
     * Uses the same factor as cholesterol.
     */
    public double getHdlInmgdl() {
        return hdl * 38.67;
    }

    public String getHdlConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getHdl());
        else
            return String.format("%.0f mg/dl", getHdlInmgdl());
    }

    public void setHdl(double c) {
        hdl = c;
    }

    /**
     * Inverse of getHdlInmgdl, dividing by the same factor.
     */
    public void setHdlInMgdl(double d) { hdl = d / 38.67; }


    //lactate
    public double getLactate() {
        return lactate;
    }

    /**
     * Uses half the factor of blood sugar: 2.0 mmol/l becomes 18.02, shown as "18 mg/dl".
     */
    public double getLactateInmgl() {
        return lactate * 9.01;
    }

    public void setLactate(double l) { lactate = l; }

    /**
     * Inverse of getLactateInmgl, dividing by 9.01.
     */
    public void setLactateInMgdl(double d) { lactate = d / 9.01; }

    public String getLactateConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getLactate());
        else
            return String.format("%.0f mg/dl", getLactateInmgl());
    }


    // ldl
    public double getLdl() {
        return ldl;
    }

    public double getLdlInmgl() {
        // Uses the same factor as cholesterol and HDL.
        return ldl * 38.67;
    }

    public String getLdlConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getLdl());
        else
            return String.format("%.0f mg/dl", getLdlInmgl());
    }

    public void setLdl(double c) {
        ldl = c;
    }

    public void setLdlInMgdl(double d) { ldl = d / 38.67; }


    // pulse
    public double getPulse() {
        return pulse;
    }

    public void setPulse(double p) {
        pulse = p;
    }

    public String getPulseConverted() {
        return String.format("%.0f bpm",getPulse());
    }


    // so2
    public double getSo2() {
        return so2;
    }

    public void setSo2(double s) {
        so2 = s;
    }

    public String getSo2Converted() {
        // "%%" prints a literal percent sign, so 97.4 becomes "97 %".
        return String.format("%.0f %%",getSo2());
    }


    // blood pressure systol
    public double getSystol() {
        return systol;
    }

    public String getSystolConverted() {
        return String.format("%.0f mm Hg",getSystol());
    }

    public void setSystol(double c) {
        systol = c;
    }

    public String getBlutdruckConverted() {
        // Both values are rounded on their own, so 119.6 and 79.4 give "120 / 79".
        return String.format("%.0f / %.0f", systol, diastol);
    }

    /**
     * Difference between the two pressures, for example 120 − 80 gives "Ampl. 40".
     */
    public String getAmpliConverted() { return String.format("Ampl. %.0f",systol-diastol); }


    // temperature
    public double getTemperature() {
        return temperature;
    }

    /**
     * Example: 37.0 °C → 37 × 9 / 5 = 66.6, plus 32 = 98.6 °F.
     */
    public double getTemperatureInFahrenheit() { return (double)  ((temperature*9/5) + 32); }

    public String getTemperatureConverted() {
        // Temperature follows the metric or imperial setting in pUnits, not the blood unit
        // setting.
        if (Global.so.pUnits == Constants.METRIC)
            return String.format("%.1f °C", getTemperature());
        else
            return String.format("%.1f °F", getTemperatureInFahrenheit());
    }

    public void setTemperature(double t) {
        temperature = t;
    }

    public void setTemperatureInFahrenheit(double t) {
        // Inverse of getTemperatureInFahrenheit: 98.6 → 66.6 × 5 / 9 = 37.0 °C is stored.
        temperature = (double) ((t-32) * 5/9);
    }


    // triglyceride
    public double getTriglyceride() {
        return triglyceride;
    }

    public double getTriglycerideInmgdl() {
        // Example: 1.5 mmol/l × 88.57 = 132.855, formatted as "133 mg/dl".
        return triglyceride * 88.57;
    }

    public String getTriglycerideConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getTriglyceride());
        else
            return String.format("%.0f mg/dl", getTriglycerideInmgdl());
    }

    public void setTriglyceride(double t) {
        triglyceride = t;
    }

    public void setTriglycerideInMgdl(double d) { triglyceride = d / 88.57; }




    // Date Conversions (tidate is stored in seconds)
    public String getMonthindate() {
        // Year and full month name in the default locale; format receives a Number and treats it
        // as milliseconds.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy MMMM", Locale.getDefault());
        return sd.format(tidate*1000);
    }

    public void setDate(java.util.Date d) {
        // Date milliseconds divided by 1000.0, so 1500 ms is stored as 1.5 seconds.
        double dDouble = d.getTime();
        dDouble = dDouble/1000.0;
        tidate = dDouble;
    }

    public void setDateAsDouble(double d) {
        tidate = d;
    }

    public String getArt() {
        // Returns the constant "b" for every entry.
        return "b";
    }

    public Date getDateAsDate() {
        Date ret = new Date();
        // The cast binds before the multiplication, so fractions of a second are dropped: 1.7 s
        // becomes 1000 ms.
        ret.setTime((long) tidate *1000);
        return ret;
    }

    public double getDateAsDouble() {
        return tidate;
    }

    public String getDateAsString() {
        // Date and time in a format that depends on the device locale.
        return getDateAsDate().toLocaleString();
    }

    public String getDateAsShortString() {
        // Short date style of the default locale; the Double argument is read as milliseconds.
        DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT);
        return (dfDate.format(tidate*1000));
    }

    public String getDayAsString() {
        SimpleDateFormat sd = new SimpleDateFormat("d", Locale.getDefault());
        return sd.format(tidate*1000);
    }

    public String getWeekDayAsString() {
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the weekday is the local one.
        c.setTimeInMillis((long) tidate*1000);
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    public int getWeekDayAsInt() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) tidate*1000);
        // Calendar constants run from 1 for Sunday to 7 for Saturday; the adapter colours the day
        // red when this returns 1.
        return c.get(Calendar.DAY_OF_WEEK);
    }





    public String bpConverted() {
        // Values are cast to int, which truncates (119.9 becomes 119), and each is padded to three
        // characters, so 95 and 60 give " 95 /  60".
        return (String.format("%3d / %3d",(int) systol, (int) diastol));
    }

    public String pulseConverted() {
        // Same output as getPulseConverted, read from the field directly.
        return (String.format("%.0f bpm",pulse));
    }

    /**
     * Uses the same formula as getTemperatureInFahrenheit, written inline.
     */
    public String temperatureConverted() {
        if (Global.so.pUnits == Constants.METRIC)
            return String.format("%.1f °C", temperature);
        else
            return String.format("%.1f °F", (temperature*9/5) + 32);
    }

    public String cholesterolConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getCholesterol());
        else
            return String.format("%.0f mg/dl", getCholesterolInmgdl());
    }

    public String hdlConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getHdl());
        else
            return String.format("%.0f mg/dl", getHdlInmgdl());
    }

    public String ldlConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getLdl());
        else
            return String.format("%.0f mg/dl", getLdlInmgl());
    }

    public String triglycerideConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getTriglyceride());
        else
            return String.format("%.0f mg/dl", getTriglycerideInmgdl());
    }


    public String so2Converted() {
        // Two decimals and no unit, so 97 becomes "97.00", unlike getSo2Converted, which prints
        // "97 %".
        return (String.format("%2.2f",so2));
    }

    public String lactateConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getLactate());
        else
            return String.format("%.0f mg/dl", getLactateInmgl());
    }

    public String bloodsugarConverted() {
        if (Global.so.pBloodUnit == Constants.MMOL)
            return String.format("%.1f mmol/l", getBloodsugar());
        else
            return String.format("%.0f mg/dl", getBloodsugarInmgdl());
    }

    /**
     * Does the same scan of Global.so.pBloodentryfields as the adapter's setCustomHeader and skips
     * the same three pressure ids, so column 1 and column 2 get the same ids as the captions. It
     * then returns the formatted value for the requested column.
     */
    public String getCustomContent(short nPos) {
        short sField1=0, sField2=0;
        // Parsed again on every call; the same format rules and parse exceptions apply as in the
        // adapter's scan.
        String[] allFields = Global.so.pBloodentryfields.split("\n");

        // determine fields that are assigned to be displayed in the list view
        for (short i=0; i<allFields.length; i++) {
            String[] Fields = allFields[i].split("\\|");
            if (Fields.length > 0)
            {
                //skip blood pressure fields, they are shown separately
                if (Integer.parseInt(Fields[0].toString()) == Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal());
                else if  (Integer.parseInt(Fields[0]) ==  Constants.GRAPHICMODES.GR_BODY_VALUES_SYSTOL.ordinal());
                else if  (Integer.parseInt(Fields[0]) ==  Constants.GRAPHICMODES.GR_BODY_VALUES_AMPLI.ordinal());
                else {
                    // 0 marks a column with no field yet; only a third part equal to 1 fills it,
                    // and the loop stops at the first non-pressure line after both are set.
                    if (sField1 == 0) {
                        if (Short.parseShort(Fields[2])==1)
                            sField1 = Short.parseShort(Fields[0]);
                    } else if (sField2 ==0) {
                        if (Short.parseShort(Fields[2])==1)
                            sField2 = Short.parseShort(Fields[0]);
                    }
                    else
                        break;
                }
            }
        }
        //calculate field value
        if (nPos==1) {
            // nPos 1 selects the first column, and any other value selects the second.
            if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())
                return pulseConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())
                return temperatureConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())
                return cholesterolConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())
                return ldlConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())
                return hdlConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())
                return triglycerideConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())
                return lactateConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())
                return bloodsugarConverted();
            else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())
                return so2Converted();
        } else {
            // When sField2 is 0 or matches none of these ids, control falls through and the method
            // returns an empty string.
            if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())
                return pulseConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())
                return temperatureConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())
                return cholesterolConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())
                return ldlConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())
                return hdlConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())
                return triglycerideConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())
                return lactateConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())
                return bloodsugarConverted();
            else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())
                return so2Converted();
        }
        //return empty string if no field matches
        return "";
    }
}

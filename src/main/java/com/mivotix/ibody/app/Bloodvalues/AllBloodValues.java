/*
 * Saves, loads, deletes and exports the active user's blood-value records, which live in the
 * shared "ZALL" table and are reached through the static handle DataBaseHelper.db. Every query
 * that lists records filters on the entity code Constants.ENTITY_BLOODVALUE and on
 * Global.mActiveUser, so results depend on which user is active at call time. loadOneBloodvalue
 * maps one row onto a OneBloodValue. The two "latest record" helpers reuse it, and so does
 * getDataAsCSV, which loads each exported row with a query of its own. saveOneBloodvalue chooses
 * between insert and update by checking whether the object's id already exists as a Z_PK.
 * isFieldEnabled parses the settings string Global.so.pBloodentryfields to decide which columns
 * the CSV export contains.
 */
package com.mivotix.ibody.app.Bloodvalues;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.Date;
import java.util.Locale;

/**
 * Holds no state of its own: the database handle, the active user and the settings all come from
 * DataBaseHelper and Global, so any instance behaves the same as any other.
 */
public class AllBloodValues {

    public AllBloodValues() {
    }

    /**
     * Counts every blood-value row of the active user, with no date filter. Only one column is
     * fetched, and the result is the cursor's row count, so zero rows give 0.
     */
    public int getCompleteRecordCount(){
        int countrecords=0;
        String myquery="Z_ENT = "+Constants.ENTITY_BLOODVALUE+" AND ZUSERNUMBER = "+Global.mActiveUser;
        String[] mycolumns={"ZUSERNUMBER"};
        Cursor c=DataBaseHelper.db.query("ZALL", mycolumns, myquery,
                null, null, null, null);
        if (c != null) {
            countrecords=c.getCount();
        }
        c.close();
        return countrecords;
    }

    /**
     * Looks up the object's id as a Z_PK and inserts when no row has that key, otherwise updates
     * that row. The return value is always true, so a failed insert shows only in the id staying
     * unchanged.
     */
    public boolean saveOneBloodvalue(OneBloodValue OBV){
        // The id string is placed into the where clause as is. A millisecond-time id, as set by
        // createNewOneBloodvalueFromLastOneBloodvalue, or the id "-1" from getNewestBloodvalue,
        // leads to an update only if a row already has that key.
        String query="Z_PK = "+OBV.getMyid();
        String[] mycolumns={"Z_PK"};
        Cursor c=DataBaseHelper.db.query("ZALL", mycolumns, query, null, null, null, null);
        if (c != null) {
            ContentValues cv = new ContentValues();
            cv.put("ZTIDATE", OBV.getDateAsDouble());
            cv.put("ZENTRYCOMMENT", OBV.getComment());
            cv.put("ZBLOODSUGAR", OBV.getBloodsugar());
            cv.put("ZCHOLESTEROL", OBV.getCholesterol());
            cv.put("ZDIASTOL", OBV.getDiastol());
            cv.put("ZHDL", OBV.getHdl());
            cv.put("ZLACTATE", OBV.getLactate());
            cv.put("ZLDL", OBV.getLdl());
            cv.put("ZPULSE", OBV.getPulse());
            cv.put("ZSO2", OBV.getSo2());
            cv.put("ZSYSTOL", OBV.getSystol());
            cv.put("ZTEMPERATURE", OBV.getTemperature());
            cv.put("ZTRIGLYCERIDE", OBV.getTriglyceride());
            // The row is stored under whichever user is active at save time. The object's own
            // usernumber field is not written.
            cv.put("ZUSERNUMBER", (int)Global.mActiveUser);
            cv.put("Z_ENT", Constants.ENTITY_BLOODVALUE);
            // On insert, Z_PK is not put into the values, so the row gets whatever key the table
            // assigns, and the object takes that key as its id.
            if (c.getCount()==0){
                // SQLiteDatabase.insert returns -1 on failure, and in that case the object keeps
                // its previous id.
                long newId = DataBaseHelper.db.insert("ZALL", null,cv);
                if (newId != -1) OBV.setMyid(String.format("%d", newId));
            }else{
                // On update, Z_PK is written back with the same value, so the row keeps its key.
                // The key is matched through a bound argument rather than by concatenation.
                cv.put("Z_PK", OBV.getMyidAsInteger());
                String myquery = String.format("%s=?","Z_PK");
                String[] args = {OBV.getMyid()};
                DataBaseHelper.db.update("ZALL", cv, myquery, args);
            }
        }
        c.close();
        return true;
    }

    /**
     * Load one blood value by id
     */
    public OneBloodValue loadOneBloodvalue(int myId){
        // Returns null when no row has the key. The query filters only on Z_PK, not on entity or
        // user, so any row with that key is mapped. For example, myId 42 runs "SELECT * FROM ZALL
        // WHERE Z_PK = 42;".
        OneBloodValue mNewBloodvalue=null;
        String query="Z_PK = "+myId;
        String sQueryforCursor= String.format("SELECT * FROM %s WHERE %s;", "ZALL",
                query);
        Cursor c = DataBaseHelper.db.rawQuery(sQueryforCursor, null);
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            mNewBloodvalue=new OneBloodValue();
            // Columns are looked up by name, so the table's column order does not matter, but
            // every named column must exist in the result.
            mNewBloodvalue.setMyid(c.getString(c.getColumnIndex("Z_PK")));
            mNewBloodvalue.setUsernumber(c.getShort(c.getColumnIndex("ZUSERNUMBER")));
            mNewBloodvalue.setBloodsugar(c.getDouble(c.getColumnIndex("ZBLOODSUGAR")));
            mNewBloodvalue.setCholesterol(c.getDouble(c.getColumnIndex("ZCHOLESTEROL")));
            mNewBloodvalue.setDiastol(c.getDouble(c.getColumnIndex("ZDIASTOL")));
            mNewBloodvalue.setHdl(c.getDouble(c.getColumnIndex("ZHDL")));
            mNewBloodvalue.setLactate(c.getDouble(c.getColumnIndex("ZLACTATE")));
            mNewBloodvalue.setLdl(c.getDouble(c.getColumnIndex("ZLDL")));
            mNewBloodvalue.setPulse(c.getDouble(c.getColumnIndex("ZPULSE")));
            mNewBloodvalue.setSo2(c.getDouble(c.getColumnIndex("ZSO2")));
            mNewBloodvalue.setSystol(c.getDouble(c.getColumnIndex("ZSYSTOL")));
            mNewBloodvalue.setTemperature(c.getDouble(c.getColumnIndex("ZTEMPERATURE")));
            mNewBloodvalue.setTriglyceride(c.getDouble(c.getColumnIndex("ZTRIGLYCERIDE")));
            mNewBloodvalue.setDateAsDouble(c.getDouble(c.getColumnIndex("ZTIDATE")));
            mNewBloodvalue.setComment(c.getString(c.getColumnIndex("ZENTRYCOMMENT")));
        }
        c.close();
        return mNewBloodvalue;
    }

    /**
	 * generates a new blood value which is initialized with the values of the last blood value
	 */
	public OneBloodValue createNewOneBloodvalueFromLastOneBloodvalue(){
		// The "last" record is the one with the highest Z_PK, not the latest ZTIDATE. Its
		// measurements and comment are copied.
		OneBloodValue mNewBloodvalue=null;
		String myquery="Z_ENT = "+Constants.ENTITY_BLOODVALUE+" AND ZUSERNUMBER = "+Global.mActiveUser;
		String sQueryforCursor= String.format("SELECT z_pk FROM zall WHERE %s ORDER BY z_pk DESC LIMIT 1;", 
		                                      myquery);
		Cursor c = DataBaseHelper.db.rawQuery(sQueryforCursor, null);
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            // The key is read by position because the query selects only z_pk.
            int myid = c.getInt(0);
            mNewBloodvalue=loadOneBloodvalue(myid);
            // The copy gets a new id taken from the current time in milliseconds, and gets the
            // current date. A later saveOneBloodvalue therefore inserts a new row instead of
            // overwriting the record it was copied from.
            mNewBloodvalue.setMyid(String.format("%d", new Date().getTime()));
            mNewBloodvalue.setDate(new Date());
        }
        c.close();
        
        // When the active user has no records, this returns a blank object with a non-null comment
        // and a time-based id, so the method never returns null.
        if (mNewBloodvalue==null){
        	mNewBloodvalue=new OneBloodValue();
        	mNewBloodvalue.setDate(new Date());
        	mNewBloodvalue.setComment("");
        	mNewBloodvalue.setMyid(String.format("%d", new Date().getTime()));
        }
		
		return mNewBloodvalue;
	}

    /**
     * Uses the same highest-Z_PK lookup as the method above, but returns null when the user has no
     * records. The copy's id is set to "-1" and its date to now.
     */
    public OneBloodValue getNewestBloodvalue(){
        OneBloodValue mNewBloodvalue=null;
        String myquery="Z_ENT = "+Constants.ENTITY_BLOODVALUE+" AND ZUSERNUMBER = "+Global.mActiveUser;
        String sQueryforCursor= String.format("SELECT z_pk FROM zall WHERE %s ORDER BY z_pk DESC LIMIT 1;",
                myquery);
        Cursor c = DataBaseHelper.db.rawQuery(sQueryforCursor, null);
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            int myid = c.getInt(0);
            mNewBloodvalue=loadOneBloodvalue(myid);
            mNewBloodvalue.setMyid("-1");
            mNewBloodvalue.setDate(new Date());
        }
        c.close();

        return mNewBloodvalue;
    }

    /**
     * Closes and reopens the database through Global.dbh, then deletes by Z_PK on
     * DataBaseHelper.db. Any exception is printed and counts as failure. The method returns true
     * only when exactly one row was removed.
     */
    public Boolean deleteOneBloodvalue(OneBloodValue OBV){
        String query= String.format("%s=%s","Z_PK",OBV.getMyid());
        int success = 0;
        try {
            Global.dbh.close();
            Global.dbh.openDataBase();
            success= DataBaseHelper.db.delete("ZALL",query,null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (success==1) return true;

        return false;
    }

    /**
     * Builds semicolon-separated text: one header line, then one line per record in the date
     * filter. Each line ends with the comment column and a trailing semicolon. The header and the
     * row loop apply the same isFieldEnabled checks in the same order, so a column added or moved
     * in one place must change in the other too, or the values shift under the wrong headings.
     */
    public String getDataAsCSV(Context mContext){
        Integer mUnits=Global.so.pUnits;
        Integer mMetric=Constants.METRIC;
        String myCSV="";

        String mOneLine="";

        mOneLine=String.format("%s%s",mOneLine, String.format("%s;",mContext.getString(R.string.Datum)));
        // A single column holds both systolic and diastolic pressure, and it is gated only by the
        // diastolic field setting.
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal())){
            mOneLine=String.format("%s%s",mOneLine,
                    String.format("%s/%s;",mContext.getString(R.string.Systolisch),
                            mContext.getString(R.string.Diastolisch)));
        }

        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())){
            // The unit named in each header must match the getter used in the row loop. With MMOL
            // the stored value is written; otherwise the converted getter is used.
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Blutzucker),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Blutzucker),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())){
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Gesamtcholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Gesamtcholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())){
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.HDL_Cholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.HDL_Cholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())){
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Laktat),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Laktat),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())){
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.LDL_Cholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.LDL_Cholesterin),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())){
            mOneLine=String.format("%s%s",mOneLine,
                    String.format("%s;",mContext.getString(R.string.Puls)));
        }
        // This heading ends with the "In" text and names no unit after it.
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())){
            mOneLine=String.format("%s%s",mOneLine,
                    String.format("%s %s;",mContext.getString(R.string.Sauerstoffsaettigung),
                            mContext.getString(R.string.In)));
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())){
            // Temperature follows the general unit setting pUnits, not pBloodUnit, so the two
            // settings can differ.
            if (Global.so.pUnits==Constants.METRIC){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s °C;",
                                mContext.getString(R.string.Koerpertemperatur),
                                mContext.getString(R.string.In)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s °F;",mContext.getString(R.string.Koerpertemperatur),
                                mContext.getString(R.string.In)));
            }
        }
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())){
            if (Global.so.pBloodUnit==Constants.MMOL){
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Triglyceride),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mmol_l)));
            }else{
                mOneLine=String.format("%s%s",mOneLine,
                        String.format("%s %s %s;",mContext.getString(R.string.Triglyceride),
                                mContext.getString(R.string.In),
                                mContext.getString(R.string.mg_dl)));
            }
        }
        // The comment column is always last and always present, whatever the field settings.
        mOneLine=String.format("%s%s",mOneLine,
                String.format("%s;",mContext.getString(R.string.Kommentar)));
        myCSV=String.format("%s%s",myCSV,mOneLine+"\n");

        // Both bounds are inclusive and are converted from milliseconds to seconds by integer
        // division before being compared with ZTIDATE. For example, 1,000,999 ms becomes 1000.
        String query="Z_ENT = "+Constants.ENTITY_BLOODVALUE+" AND ZUSERNUMBER = "+Global.mActiveUser+" AND "+
                String.format("(%s >= %d AND %s <= %d)", "ZTIDATE",
                        Global.pDateFilterFrom.getTime()/1000,
                        "ZTIDATE",
                        Global.pDateFilterTo.getTime()/1000);
        String[] mycolumns={"Z_PK"};
        // Only keys are fetched, newest ZTIDATE first. Each record is then fully reloaded through
        // loadOneBloodvalue, which means one extra query per exported row.
        Cursor c=DataBaseHelper.db.query("ZALL", mycolumns, query, null, null,
                null,
                String.format("%s %s","ZTIDATE",
                        "DESC"));

        // moveToFirst fails on an empty result, so no matching records yields the header line
        // alone.
        if (c != null && c.moveToFirst()){
            while (!c.isAfterLast()){
                OneBloodValue bv=loadOneBloodvalue(c.getInt(0));
                if (bv!=null){
                    mOneLine=String.format("%s;",bv.getDateAsShortString());
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal())){
                        // The pressures are rounded to whole numbers with %.0f, so 120.6 becomes
                        // "121". No decimal separator appears, so the device locale does not
                        // change this column.
                        mOneLine=String.format("%s%s",mOneLine,
                                String.format("%.0f/%.0f;",bv.getSystol(),bv.getDiastol()));
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            // Locale.ENGLISH fixes the decimal point, so 5.5 is written as "5.50"
                            // on every device locale. The other fractional columns below use the
                            // same format.
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getBloodsugar()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getBloodsugarInmgdl()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getCholesterol()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getCholesterolInmgdl()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getHdl()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getHdlInmgdl()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getLactate()));
                        }else{
                            // Lactate and LDL use getters named Inmgl, while the other blood
                            // values use Inmgdl getters.
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getLactateInmgl()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getLdl()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getLdlInmgl()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())){
                        // Pulse is rounded to a whole number, like the pressures.
                        mOneLine=String.format("%s%s",mOneLine,
                                String.format(Locale.ENGLISH,"%.0f;",bv.getPulse()));
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())){
                        mOneLine=String.format("%s%s",mOneLine,
                                String.format(Locale.ENGLISH,"%.2f;",bv.getSo2()));
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())){
                        if (Global.so.pUnits==Constants.METRIC){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getTemperature()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",
                                            bv.getTemperatureInFahrenheit()));
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())){
                        if (Global.so.pBloodUnit==Constants.MMOL){
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getTriglyceride()));
                        }else{
                            mOneLine=String.format("%s%s",mOneLine,
                                    String.format(Locale.ENGLISH,"%.2f;",bv.getTriglycerideInmgdl()));
                        }
                    }
                    // Newlines in the comment become spaces so each record stays on one line, and
                    // semicolons become commas so the comment stays in one column.
                    mOneLine=String.format("%s%s",mOneLine,
                            String.format("%s;",bv.getComment().replace("\n", " ").replace(";", ",")));
                    // The finished row is appended with its newline. Rows whose load returned null
                    // are skipped without leaving an empty line.
                    myCSV=String.format("%s%s",myCSV,mOneLine+"\n");
                }//if (bv!=null)
                // The cursor is advanced only after the row is handled, and the loop ends once it
                // passes the last row.
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return myCSV;

    }


    /**
     * Splits the settings string into lines and each line on '|'. The first part is compared with
     * the field's ordinal as an integer, and the third part must parse to 1 for the field to count
     * as enabled. For example, a line "3|a|1" enables ordinal 3, and "3|a|0" does not. The result
     * is true at the first matching line with flag 1, and false when no line qualifies. Every line
     * must start with an integer, and a matching line needs at least three parts, or parsing
     * throws.
     */
    public Boolean isFieldEnabled(int pFieldID){
        String [] mFieldLines=Global.so.pBloodentryfields.split("\n");
        String [] FieldParts;
        Boolean result=false;

        for (short iLine=0;iLine<mFieldLines.length;iLine++) {
            FieldParts=mFieldLines[iLine].split("\\|");
            // split drops trailing empty strings, so a line made only of separators such as "||"
            // gives an empty array and is skipped here.
            if (FieldParts.length>0) {
                if (Integer.parseInt(FieldParts[0].toString()) == (pFieldID)) {
                    if (Short.parseShort(FieldParts[2])==1) return true;
                }
            }
        }

        return result;
    }

}

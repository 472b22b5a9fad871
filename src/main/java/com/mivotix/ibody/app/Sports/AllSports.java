/*
 * Keeps each user's list of sports in the SQLite table ZSPORT, using the shared static connection
 * DataBaseHelper.db and the user number in Global.mActiveUser. New sports get fixed heart-rate,
 * display and calorie defaults and are stored through saveOneSport, which inserts or updates by
 * the text id ZMYID. Lookups build a WHERE fragment and pass it to getSportWithFilter, which maps
 * the first matching row onto a OneSport. When a user has no sports, the list method adds a fixed
 * set of default sports and reads again. Lookups by id or name can make sure a "Walken" entry
 * exists before retrying. The deletable check looks in table ZALL for rows that refer to the
 * sport's id.
 */
package com.mivotix.ibody.app.Sports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.Date;

public class AllSports {
	/**
	 * Static, so it is shared by every AllSports instance for the life of the process; it starts
	 * at 0, so the first call takes the clock value. Only createOneDefaultSport reads or advances
	 * it.
	 */
	private static long lastMyID;
	
	public AllSports(){

	}
	
	/**
	 * cal0 and cal5 become the two rates that getCalories combines, and enterCalories=true stores
	 * 1 in enterCaloriesManually. Every sport made here gets idNo 99, so idNo does not tell these
	 * sports apart; myid does.
	 */
	public void createOneDefaultSport(String name, int cal0, int cal5, boolean enterCalories){
		OneSport s = new OneSport();
		s.usernumber = Global.mActiveUser;
		s.sportEntryName = name;
		s.idNo = 99;
		// The id is the current epoch time in milliseconds, as a decimal string, one more than the last
		// when several sports are made within the same millisecond.
		s.myid = String.format("%d", lastMyID = Math.max(lastMyID + 1, (new Date()).getTime()));
		s.caloriesPerMinto60kg = cal0;
		s.caloriesIncreasingEvery5kg = cal5;
		if (enterCalories)s.enterCaloriesManually=1;
		s.track_interval = 20;
		s.nHFFrequency = 20;
		s.nHFLowerLimit = 100;
		s.nHFUpperLimit = 150;
		s.nHFLimitWarnings = 3;
		s.showHours = 1;
		s.showMinutes = 1;
		s.showSeconds = 0;
		s.setDefaultEntryFields();
		saveOneSport(s);
	}
	/**
	 * Same defaults as createOneDefaultSport except fixed rates of 129 and 11 with manual entry
	 * off. The id comes straight from the clock, without the lastMyID counter, and saveOneSport
	 * treats an id that already exists as an update of that row.
	 */
	public void createOneSportWithName(String name){
		OneSport s = new OneSport();
		s.usernumber = Global.mActiveUser;
		s.sportEntryName = name;
		s.idNo = 99;
		s.myid = String.format("%d", (new Date()).getTime());
		s.caloriesPerMinto60kg = 129;
		s.caloriesIncreasingEvery5kg = 11;
		s.enterCaloriesManually = 0;
		// The chained assignment sets both the heart-rate frequency and the track interval to 20.
		s.nHFFrequency = s.track_interval = 20;
		s.nHFLowerLimit = 100;
		s.nHFUpperLimit = 150;
		s.nHFLimitWarnings = 3;
		s.showHours = 1;
		s.showMinutes = 1;
		s.showSeconds = 0;
		s.setDefaultEntryFields();
		saveOneSport(s);
	}
	
	//============================================================
	// check if the sportart is deleteable (if not used in all)
	//============================================================
	public boolean isSportartDeletable(OneSport os){
		boolean isDeleteable = true;
		// ZSPORT_ID is compared as a quoted string, matching the text myid that saveOneSport
		// writes to ZMYID.
		String sqlstr = "(ZUSERNUMBER = "+Global.mActiveUser+" ) AND ( ZSPORT_ID = '" + os.myid + "') ";
		String select = String.format("SELECT * FROM %s WHERE %s;","ZALL",sqlstr);
		Cursor mCursor = DataBaseHelper.db.rawQuery(select,null);
    	if (mCursor != null) {
    		if(mCursor.getCount() > 0) {
    			isDeleteable = false;
    		}
			mCursor.close();
		} // if
		return isDeleteable;
	}
	//============================================================
    // delete sportarts that have name = null
    //============================================================
	public void deleteEmptySports(){
        // The filter has no user condition, so rows without a name are removed for every user, not
        // just the active one.
        String whereClause = String.format("%s IS NULL", "ZSPORTENTRYNAME");
        try {
           	
        	// The helper is closed and opened again before the delete, so DataBaseHelper.db is the
        	// newly opened connection when delete runs. Any exception is printed and swallowed,
        	// and the caller gets no signal of failure.
        	Global.dbh.close();
        	Global.dbh.openDataBase();

        	DataBaseHelper.db.delete("ZSPORT", whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void deleteOneSportart(OneSport mOneSport){
        // Deletes every ZSPORT row with this myid, whatever its user number. It does not consult
        // ZALL, so calling isSportartDeletable first is left to the caller.
        String whereClause = String.format("%s='%s'", "ZMYID", mOneSport.myid);
        try {
           	
        	Global.dbh.close();
        	Global.dbh.openDataBase();

        	DataBaseHelper.db.delete("ZSPORT", whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    //============================================================
    // get the first sport matching sqlstr
    //============================================================
    private OneSport getSportWithFilter(String sqlstr){

        OneSport s = null;
        String select = String.format("SELECT * FROM %s WHERE %s;","ZSPORT",sqlstr);
        Cursor mCursor = DataBaseHelper.db.rawQuery(select,null);

        if (mCursor != null && mCursor.getCount() > 0) {

            mCursor.moveToFirst();
            s = new OneSport();
            // get values from DB
            s.myid                      = mCursor.getString(mCursor.getColumnIndex("ZMYID"));
            s.usernumber                = mCursor.getDouble(mCursor.getColumnIndex("ZUSERNUMBER"));
            s.idNo                      = mCursor.getDouble(mCursor.getColumnIndex("ZIDNO"));
            s.strEntryFields            = mCursor.getString(mCursor.getColumnIndex("ZSTRENTRYFIELDS"));
            s.bikeCircumstanceincm      = mCursor.getDouble(mCursor.getColumnIndex("ZBIKECIRCUMSTANCEINCM"));
            s.caloriesIncreasingEvery5kg = mCursor.getDouble(mCursor.getColumnIndex("ZCALORIESINCREASINGEVERY5KG"));
            s.caloriesPerMinto60kg      = mCursor.getDouble(mCursor.getColumnIndex("ZCALORIESPERMINTO60KG"));
            s.enterCaloriesManually     = mCursor.getDouble(mCursor.getColumnIndex("ZENTERCALORIESMANUALLY"));
            s.getLengthFromBC           = mCursor.getDouble(mCursor.getColumnIndex("ZGETLENGTHFROMBC"));
            s.getLengthFromFP           = mCursor.getDouble(mCursor.getColumnIndex("ZGETLENGTHFROMFP"));
            s.getSpeedFromBC            = mCursor.getDouble(mCursor.getColumnIndex("ZGETSPEEDFROMBC"));
            s.getSpeedFromFP            = mCursor.getDouble(mCursor.getColumnIndex("ZGETSPEEDFROMFP"));
            s.mes_unit                  = mCursor.getDouble(mCursor.getColumnIndex("ZMES_UNIT"));
            s.nHFFrequency              = mCursor.getDouble(mCursor.getColumnIndex("ZNHFFREQUENCY"));
            s.nHFLimitWarnings          = mCursor.getDouble(mCursor.getColumnIndex("ZNHFLIMITWARNINGS"));
            s.nHFLowerLimit             = mCursor.getDouble(mCursor.getColumnIndex("ZNHFLOWERLIMIT"));
            s.nHFUpperLimit             = mCursor.getDouble(mCursor.getColumnIndex("ZNHFUPPERLIMIT"));
            s.opt_kind1                 = mCursor.getString(mCursor.getColumnIndex("ZOPT_KIND1"));
            s.opt_kind2                 = mCursor.getString(mCursor.getColumnIndex("ZOPT_KIND2"));
            s.opt_kind3                 = mCursor.getString(mCursor.getColumnIndex("ZOPT_KIND3"));
            s.opt_kind4                 = mCursor.getString(mCursor.getColumnIndex("ZOPT_KIND4"));
            s.opt_kind5                 = mCursor.getString(mCursor.getColumnIndex("ZOPT_KIND5"));


            s.opt_shoes1                = mCursor.getString(mCursor.getColumnIndex("ZOPT_SHOES1"));
            s.opt_shoes2                = mCursor.getString(mCursor.getColumnIndex("ZOPT_SHOES2"));
            s.opt_shoes3                = mCursor.getString(mCursor.getColumnIndex("ZOPT_SHOES3"));
            s.opt_shoes4                = mCursor.getString(mCursor.getColumnIndex("ZOPT_SHOES4"));
            s.opt_shoes5                = mCursor.getString(mCursor.getColumnIndex("ZOPT_SHOES5"));

            s.sportEntryName            = mCursor.getString(mCursor.getColumnIndex("ZSPORTENTRYNAME"));
            s.strideCorrection          = mCursor.getDouble(mCursor.getColumnIndex("ZSTRIDECORRECTION"));
            s.track_interval            = mCursor.getDouble(mCursor.getColumnIndex("ZTRACK_INTERVAL"));
            s.showHours                 = mCursor.getDouble(mCursor.getColumnIndex("ZSHOWHOURS"));
            s.showMinutes               = mCursor.getDouble(mCursor.getColumnIndex("ZSHOWMINUTES"));
            s.showSeconds               = mCursor.getDouble(mCursor.getColumnIndex("ZSHOWSECONDS"));

        }
        mCursor.close();
        return s;

    }

    /**
     * The filter has no user condition. Since each default sport is saved with idNo 99, asking for
     * 99 returns whichever matching row SQLite gives first.
     */
    public OneSport getSportsEntryAsObjectWithIDNo(int idno){
        String valueZIDNO = "ZIDNO = " + idno;
        return getSportWithFilter(valueZIDNO);
    }

    /**
     * The id lookup is not limited to the active user. If it finds nothing, the result is the
     * active user's "Walken" entry, which getSportsEntryAsObjectWithName creates if it is missing.
     */
    public OneSport getSportsEntryAsObjectWithMyID(String myID){
        String valueZMYID = "ZMYID = '" + myID + "' ";
        OneSport s = getSportWithFilter(valueZMYID);
        if (s == null){
            // retry with default name
            String sName = "Walken";
            s = getSportsEntryAsObjectWithName(sName);
        }
        return s;
    }

	//============================================================
    // get all sports as string array
    //============================================================
    public ArrayList<String> getAllSportsAsStringArray(){
    	// Returns the active user's sport names sorted by ZSPORTENTRYNAME. An empty result
    	// triggers seeding, so after a first call for a new user the list holds the defaults
    	// rather than nothing.
    	ArrayList<String> sportArten = new ArrayList<String>();
    	
    	String valueZUSERNUMBER = "ZUSERNUMBER = " + Global.mActiveUser;
    	String select = String.format("SELECT * FROM %s WHERE %s ORDER BY ZSPORTENTRYNAME;", "ZSPORT", valueZUSERNUMBER);
    	SQLiteDatabase db = DataBaseHelper.db;
    	Cursor mCursor = db.rawQuery(select,null);
    	if (mCursor != null) {
    		if (mCursor.getCount() > 0){
        		mCursor.moveToFirst ();
				while (mCursor.isAfterLast() == false) {
					sportArten.add(mCursor.getString(mCursor.getColumnIndex("ZSPORTENTRYNAME")));
        		   	mCursor.moveToNext();
        		} // while
        	} // if
			mCursor.close();
    	} // if
    	// The list is still empty here, so the 23 default sports added below cannot produce
    	// duplicates in it. Each default goes through saveOneSport as a separate insert.
    	if (sportArten.size()==0){
    		// Add default sportarts
    	    createOneDefaultSport("Badminton", 88, 8, false);
    	    createOneDefaultSport("Basketball", 125, 10, false);
    	    createOneDefaultSport("Bergwandern", 110, 9, false);
    	    // Ergometertraining has zero rates and enterCalories=true, so getCalories gives 0 for
    	    // it and calories are meant to be typed in.
    	    createOneDefaultSport("Ergometertraining", 0, 0, true);
    	    createOneDefaultSport("Fu\u00dfball", 119, 10, false);
    	    createOneDefaultSport("Golf", 77, 8, false);
			createOneDefaultSport("Gymnastik", 60, 5, false);
    	    createOneDefaultSport("Inline Skaten", 180, 15, false);
    	    createOneDefaultSport("Joggen", 174, 14, false);
    	    createOneDefaultSport("Kampfsport", 90, 8, false);
    	    createOneDefaultSport("Radfahren", 90, 8, false);
    	    createOneDefaultSport("Rudern", 170, 14, false);
    	    createOneDefaultSport("Skitouren", 109, 8, false);
    	    createOneDefaultSport("Snowboarden", 89, 7, false);
    	    createOneDefaultSport("Schwimmen", 146, 12, false);
    	    createOneDefaultSport("Ski Langlauf", 129, 11, false);
    	    createOneDefaultSport("Skifahren", 89, 7, false);
    	    createOneDefaultSport("Squash", 191, 16, false);
    	    createOneDefaultSport("Tanzen", 46, 4, false);
    	    createOneDefaultSport("Tennis", 99, 8, false);
    	    createOneDefaultSport("Volleyball", 46, 4, false);
    	    createOneDefaultSport("Walken", 72, 6, false);
    	    createOneDefaultSport("Wandern", 62, 6, false);
    	    
    		// The same select is run again, so the new rows come back sorted by name rather than
    		// in the order they were created.
    		mCursor = db.rawQuery(select,null);
        	if (mCursor != null) {
        		if ( mCursor.getCount() > 0) {
	        		mCursor.moveToFirst();
	        		while (mCursor.isAfterLast() == false) {
	        		   	sportArten.add(mCursor.getString(mCursor.getColumnIndex("ZSPORTENTRYNAME")));
	        		   	mCursor.moveToNext();
	        		} // while
        		} // if
				mCursor.close();
        	} // if
    	} // if
    	return sportArten ;
    }
    //============================================================
    // return name specific sport
    //============================================================
	public OneSport getSportsEntryAsObjectWithName(String name){
		// quotes in the name are doubled for the SQL literal
		String escapedName = name == null ? null : name.replace("'", "''");
    	// Unlike the id lookup, this filter is limited to the active user.
    	String valueZSPORTENTRYNAME = "ZUSERNUMBER = " + Global.mActiveUser + " AND ZSPORTENTRYNAME = '" + escapedName + "' ";

        OneSport s = getSportWithFilter(valueZSPORTENTRYNAME);
        if (s == null){

            // The count uses bound arguments and adds Walken only when the active user has none,
            // so repeated misses never create a second Walken row.
            if (DatabaseUtils.queryNumEntries(DataBaseHelper.db, "ZSPORT", "ZUSERNUMBER = ? AND ZSPORTENTRYNAME = ?",
                    new String[] {String.valueOf(Global.mActiveUser), "Walken"}) == 0)
                createOneDefaultSport("Walken", 72, 6, false);

            // The retry runs the same name filter again, so it finds a row only if the requested
            // name exists now. For example, asking for "Walken" on an empty table creates Walken
            // and then returns it.
            s = getSportWithFilter(valueZSPORTENTRYNAME);

        }

        return s;
    }
    

    //============================================================
    // get consumed calories
    //          minute:         Zeit in Minuten
    //          weightkg:       Gewicht in kg
    //============================================================
	public int getCalories(OneSport os, float weightkg, float minute){
    	// The weight step is truncated toward zero before it is multiplied. For Joggen (174, 14),
    	// 72 kg and 30 min: (72-60)/5 = 2.4 becomes 2, so 174*30 + 14*30*2 = 5220 + 840 = 6060. At
    	// 57 kg the step -0.6 becomes 0, and at 55 kg it is -1, which subtracts 14 per minute.
    	double calories = os.caloriesPerMinto60kg.doubleValue() * minute +
    			          os.caloriesIncreasingEvery5kg.doubleValue() * minute * (int)((weightkg - 60.0F) / 5.0F);
    	// The fractional part is dropped, not rounded.
    	return (int)calories;
    }
    //============================================================
    // save one sport to database
    //============================================================
    public boolean saveOneSport(OneSport os) { 
    	// The cursor only counts rows with this myid, which decides between insert and update. The
    	// method returns true whatever insert or update report.
    	String where = "ZMYID = '" + os.myid + "'";
        Cursor mCursor = DataBaseHelper.db.query("ZSPORT", new String[]{"ZIDNO"}, where, null, null, null, null);
        if (mCursor != null ) {
			ContentValues cv = new ContentValues();
        	cv.put("ZUSERNUMBER", os.usernumber.doubleValue());
        	cv.put("ZIDNO", os.idNo.doubleValue());
        	cv.put("ZMYID", os.myid.toString());
        	// strEntryFields, sportEntryName and every numeric field are dereferenced here, so
        	// they must be non-null before saving.
        	cv.put("ZSTRENTRYFIELDS", os.strEntryFields.toString());
        	cv.put("ZBIKECIRCUMSTANCEINCM", os.bikeCircumstanceincm.doubleValue());
        	cv.put("ZCALORIESINCREASINGEVERY5KG", os.caloriesIncreasingEvery5kg.doubleValue());
        	cv.put("ZCALORIESPERMINTO60KG", os.caloriesPerMinto60kg.doubleValue());
        	cv.put("ZENTERCALORIESMANUALLY", os.enterCaloriesManually.doubleValue());
        	cv.put("ZGETLENGTHFROMBC", os.getLengthFromBC.doubleValue());
        	cv.put("ZGETLENGTHFROMFP", os.getLengthFromFP.doubleValue());
        	cv.put("ZGETSPEEDFROMBC", os.getSpeedFromBC.doubleValue());
        	cv.put("ZGETSPEEDFROMFP", os.getSpeedFromFP.doubleValue());
        	cv.put("ZMES_UNIT", os.mes_unit.doubleValue());
        	cv.put("ZNHFFREQUENCY", os.nHFFrequency.doubleValue());
        	cv.put("ZNHFLIMITWARNINGS", os.nHFLimitWarnings.doubleValue());
        	cv.put("ZNHFLOWERLIMIT", os.nHFLowerLimit.doubleValue());
        	cv.put("ZNHFUPPERLIMIT", os.nHFUpperLimit.doubleValue());
        	// Null option strings are replaced with "" on the caller's object itself, so after
        	// saving, os holds empty strings instead of nulls.
        	if(os.opt_kind1 == null) os.opt_kind1 ="";
        	if(os.opt_kind2 == null) os.opt_kind2 ="";
        	if(os.opt_kind3 == null) os.opt_kind3 ="";
        	if(os.opt_kind4 == null) os.opt_kind4 ="";
        	if(os.opt_kind5 == null) os.opt_kind5 ="";
        	cv.put("ZOPT_KIND1", os.opt_kind1.toString());
        	cv.put("ZOPT_KIND2", os.opt_kind2.toString());
        	cv.put("ZOPT_KIND3", os.opt_kind3.toString());
        	cv.put("ZOPT_KIND4", os.opt_kind4.toString());
        	cv.put("ZOPT_KIND5", os.opt_kind5.toString());

        	if(os.opt_shoes1 == null) os.opt_shoes1 ="";
        	if(os.opt_shoes2 == null) os.opt_shoes2 ="";
        	if(os.opt_shoes3 == null) os.opt_shoes3 ="";
        	if(os.opt_shoes4 == null) os.opt_shoes4 ="";
        	if(os.opt_shoes5 == null) os.opt_shoes5 ="";
        	cv.put("ZOPT_SHOES1", os.opt_shoes1.toString());
        	cv.put("ZOPT_SHOES2", os.opt_shoes2.toString());
        	cv.put("ZOPT_SHOES3", os.opt_shoes3.toString());
        	cv.put("ZOPT_SHOES4", os.opt_shoes4.toString());
        	cv.put("ZOPT_SHOES5", os.opt_shoes5.toString());
        	cv.put("ZSPORTENTRYNAME", os.sportEntryName.toString());
        	cv.put("ZSTRIDECORRECTION", os.strideCorrection.doubleValue());
        	cv.put("ZTRACK_INTERVAL", os.track_interval.doubleValue());
        	cv.put("ZSHOWHOURS", os.showHours.doubleValue());
        	cv.put("ZSHOWMINUTES", os.showMinutes.doubleValue());
        	cv.put("ZSHOWSECONDS", os.showSeconds.doubleValue());
        	
        	if (mCursor.getCount() == 0) {
        		// insert data 
                DataBaseHelper.db.insert("ZSPORT", null, cv);
        	} else {
        		// update data
                cv.put("ZIDNO", os.idNo.doubleValue());
				// The update uses a bound argument and matches every row with this myid, with no
				// user condition.
				String strSQL = String.format("%s=?","ZMYID");
				String[] sqlstr = {os.myid.toString()};
                DataBaseHelper.db.update("ZSPORT", cv, strSQL, sqlstr );
        	}
        } // if
        mCursor.close();
        return true;
    }

}

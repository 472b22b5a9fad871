/*
 * Reads, writes, counts and exports fitness entries kept as rows of the shared ZALL table, through
 * the static handle DataBaseHelper.db and the active user and settings held in Global. Rows are
 * picked by Z_ENT equal to the fitness entity constant and ZUSERNUMBER equal to
 * Global.mActiveUser. loadOneFitness maps one Z_PK row onto a OneFitness, and both
 * createNewOneFitnessFromLastOneFitness and getDataAsCSV build on it. saveOneFitness chooses
 * insert or update by Z_PK, deleteOneFitness closes and reopens the database through Global.dbh
 * before deleting, and isFieldEnabled parses a field configuration string from the settings.
 */
package com.mivotix.ibody.app.Fitness;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.Date;
import java.util.Locale;

public class AllFitnesses {

	/**
	 * Counts the active user's fitness rows from the cursor's row count; only ZUSERNUMBER is
	 * fetched, since no column value is read.
	 */
	public int getCompleteRecordCount(){
		String query="ZALL";
		String selection="Z_ENT = "+Constants.ENTITY_FITNESS+" AND ZUSERNUMBER = "+Global.mActiveUser;
		String[] columns={"ZUSERNUMBER"};
		int result = 0;
		Cursor c = DataBaseHelper.db.query(query, columns, selection, null, null, null, null);
		if (c!= null){
			result=c.getCount();
		}
		c.close();
		return result;
	}
	
	/**
	 * Copies the fields of f into ZALL, stamped with the active user and the fitness entity type.
	 * The result is true on every path that returns, so it does not report whether the insert or
	 * update succeeded.
	 */
	public boolean saveOneFitness(OneFitness f){
		String query="Z_PK = "+f.getMyid();
		SQLiteDatabase db = DataBaseHelper.db;
		//check if entry already exists
		Cursor C = db.query("ZALL", new String[] {"Z_PK"}, query, null, null, null, null);
		if (C != null){
			ContentValues values = new ContentValues();
			values.put("ZTIDATE", f.getDateAsDouble());
			values.put("ZENTRYCOMMENT", f.getComment());
			values.put("ZAVGHF", f.getAVGHF());
			values.put("ZBIKECADENCE", f.getBikeCadence()); 
			values.put("ZCALORIES", f.getCalories());
			values.put("ZCEK", f.getCEK());
			values.put("ZHEIGHTS", f.getHeightsInMeter());
			values.put("ZHFDATA", f.getHFData());
			values.put("ZINTENSITY", f.getIntensity());
			values.put("ZKMLDATA", f.getKMLData());
			values.put("ZTIDATE", f.getDateAsDouble());
			values.put("ZLENGTH", f.getLength());
			values.put("ZMAXHF", f.getMaxHF());
			values.put("ZMAXSPEED", f.getMaxSpeed());
			values.put("ZOPT_KIND", f.getOptKind());
			values.put("ZOPT_SHOES", f.getOptShoes());
			values.put("ZSPORT_ID", f.getSportID());
			values.put("ZSTEPS", f.getSteps());
			values.put("ZTIME", f.getTime());
			values.put("ZWATT", f.getWatt());
			values.put("ZUSERNUMBER", Global.mActiveUser);
			values.put("Z_ENT", Constants.ENTITY_FITNESS);
			
			// Whether a row with this Z_PK already exists decides between insert and update. On
			// insert the values carry no Z_PK, so the new key is written back to f as its id.
			if (C.getCount()==0){
				//Add new table entry
				long newId = db.insert("ZALL", null, values);
				// The id of f changes only when the insert succeeded; on -1 it keeps its old
				// value.
				if (newId != -1){
					f.setMyid(String.valueOf(newId));
				}
				
			}else{
				//Update table
				values.put("Z_PK", f.getMyidAsInteger());
				// The update matches the row by Z_PK through a bound argument taken from
				// f.getMyid(), and Z_PK is also put in values so the key is written back
				// unchanged.
				String clause = String.format("%s=?", "Z_PK");
				String[] w= {f.getMyid()};
				db.update("ZALL", values, clause, w);
			} 
		}
		C.close();
		return true;
	}

	/**
	 * Loads the ZALL row whose Z_PK equals id and returns null when none matches. The query does
	 * not filter on Z_ENT or user, so a row of another entity type with that key would also be
	 * mapped.
	 */
	public OneFitness loadOneFitness(int id){
		//Lade ZALL Eintrag aus der DB
		String query="Z_PK = "+id;
		SQLiteDatabase db = DataBaseHelper.db;
		OneFitness f = null;
		Cursor C = db.rawQuery(String.format("SELECT * FROM %s WHERE %s;", "ZALL", query) , null);
		if (C!= null){
			if (C.getCount()>0){
				C.moveToFirst();
				//Information wurde abgefragt
				f = new OneFitness();
				
				// Columns are looked up by name, so their order in ZALL does not matter; the key
				// is kept as text.
				f.setMyid(C.getString(C.getColumnIndex("Z_PK")));
				f.setUsernumber(C.getShort(C.getColumnIndex("ZUSERNUMBER")));
				f.setAVGHF(C.getDouble(C.getColumnIndex("ZAVGHF")));
				f.setBikecadence(C.getDouble(C.getColumnIndex("ZBIKECADENCE")));
				f.setCalories(C.getDouble(C.getColumnIndex("ZCALORIES")));
				f.setCEK(C.getDouble(C.getColumnIndex("ZCEK")));
				f.setHeights(C.getDouble(C.getColumnIndex("ZHEIGHTS")));
				f.setHFData(C.getString(C.getColumnIndex("ZHFDATA")));
				f.setIntensity(C.getDouble(C.getColumnIndex("ZINTENSITY")));
				f.setKMLData(C.getString(C.getColumnIndex("ZKMLDATA")));
				f.setLength(C.getDouble(C.getColumnIndex("ZLENGTH")));
				f.setMaxHF(C.getDouble(C.getColumnIndex("ZMAXHF")));
				f.setMaxSpeed(C.getDouble(C.getColumnIndex("ZMAXSPEED")));
				f.setOptKind(C.getString(C.getColumnIndex("ZOPT_KIND")));
				f.setOptShoes(C.getString(C.getColumnIndex("ZOPT_SHOES")));
				f.setSportID(C.getString(C.getColumnIndex("ZSPORT_ID")));
				f.setSteps(C.getDouble(C.getColumnIndex("ZSTEPS")));
				f.setTime(C.getDouble(C.getColumnIndex("ZTIME")));
				f.setWatt(C.getDouble(C.getColumnIndex("ZWATT")));
				f.setDateAsDouble(C.getDouble(C.getColumnIndex("ZTIDATE")));
				f.setComment(C.getString(C.getColumnIndex("ZENTRYCOMMENT")));
			}
		} 
		C.close();
		return f;
		}
	
	/**
	 * Uses the active user's newest fitness row as a template: its sport, shoes and measured
	 * values carry over, while the id, date, comment, KML and heart-rate data are reset.
	 */
	public OneFitness createNewOneFitnessFromLastOneFitness(){
		//Neue OneFitness erzeugen, mit Datum und leerem KML und HF
		//Letztes OneFitness laden("SELECT last from zall");
		String query="Z_ENT = "+Constants.ENTITY_FITNESS+" AND ZUSERNUMBER = "+Global.mActiveUser;
		SQLiteDatabase db = DataBaseHelper.db;
		OneFitness f = null;
		// The highest Z_PK is taken as the newest entry, since rows are ordered by key and not by
		// ZTIDATE.
		Cursor c = db.rawQuery(String.format("SELECT z_pk FROM zall WHERE %s ORDER BY z_pk DESC LIMIT 1;", query), null);
		if (c!=null){
			if (c.getCount()>0){
				c.moveToFirst();
				int id = c.getInt(0);
				f = loadOneFitness(id);
				//neue f erzeugen: id = aktuelle zeit, date = jetzt, comment ="", kmldata="",hfdata="";
				f.setMyid(String.format("%d", new Date().getTime()));
				f.setDate(new Date());
				f.setComment("");
				f.setKMLData("");
				f.setHFData("");
			}
		}
		c.close();
		// With no previous entry, a blank OneFitness gets the same reset fields as the template
		// case.
		if (f==null){
			//Kein Eintrag in der DB vorhanden. Erzeuge neue f
			f = new OneFitness();
			f.setDate(new Date());
			f.setComment("");
			f.setKMLData("");
			f.setHFData("");
			f.setMyid(String.format("%d", new Date().getTime()));
		}
		return f;
	}
	
	/**
	 * Deletes the row whose Z_PK is f's id and returns true only when exactly one row was removed.
	 * Any exception, including one from reopening, is printed and gives false.
	 */
	public Boolean deleteOneFitness(OneFitness f){
		//lösche one f
		int result=0;
		String whereClause = String.format("%s=%s", "Z_PK", f.getMyid());
		try
		{
			Global.dbh.close();
			Global.dbh.openDataBase();
			result = DataBaseHelper.db.delete("ZALL", whereClause, null);
		}
		catch (Exception ex){ex.printStackTrace();}
		if (result ==1){return true;}else{return false;}
	}

	/**
	 * Builds semicolon-separated text: a header of localized column names with units, then one
	 * line per fitness entry of the active user inside the global date filter, newest first.
	 * Global.so.pUnits picks metric or imperial values for every unit-dependent column.
	 */
	public String getDataAsCSV(Context c){
		String distance;
		String heights;
		String speed;
		if (Global.so.pUnits==Constants.METRIC){
			distance = "km";
			heights = "m";
			speed= "km/h";
		} else {
			distance = "mi";
			heights ="ft";
			speed = "mi/h";
		}
		//Erzeuge das ersten String zum Export.
		String result="";
		result = result + String.format("%s;", c.getString(R.string.Datum));
		result = result + String.format("%s %s h:m:s;",c.getString(R.string.Zeit),c.getString(R.string.In));
		result = result + String.format("%s %s kcal;",c.getString(R.string.Kalorien), c.getString(R.string.In));
		result = result + String.format("%s %s %s;",c.getString(R.string.Laenge), c.getString(R.string.In), distance);
		result = result + String.format("%s %s %s;",c.getString(R.string.Geschwindigkeit),c.getString(R.string.In),speed);
		result = result + String.format("%s %s %s;",c.getString(R.string.MaxGeschwindigkeit), c.getString(R.string.In),speed);
		result = result + String.format("%s %s %s;",c.getString(R.string.Hoehendifferenz), c.getString(R.string.In),heights);
		result = result + String.format("%s;",c.getString(R.string.MaxHF));
		result = result + String.format("%s;",c.getString(R.string.DSchnittHF));
		result = result + String.format("%s;",c.getString(R.string.Schritte));
		result = result + String.format("%s;",c.getString(R.string.Kommentar));
		result = result + "\n";
		//Einträge exportieren
		//Filter zusammenstellen
		String filter = "Z_ENT = "+Constants.ENTITY_FITNESS+" AND ZUSERNUMBER = "+Global.mActiveUser + " AND " + String.format("(%s >= %d AND %s <= %d)","ZTIDATE", Global.pDateFilterFrom.getTime()/1000, "ZTIDATE", Global.pDateFilterTo.getTime()/1000);
		SQLiteDatabase db = DataBaseHelper.db;
		Cursor C = db.query("ZALL", new String[] { "Z_PK"}, filter, null, null, null, String.format("%s DESC", "ZTIDATE"));
	
			if (C != null){
				// Each row's key is passed to loadOneFitness; a row that loads as null adds no
				// line, but the cursor still advances so the loop ends.
				C.moveToFirst();
				//gehe alle Einträge durch und exportiere
				while (C.isAfterLast() == false) {
					OneFitness f = loadOneFitness(C.getInt(0));
					if (f!=null){
						result = result + String.format("%s;", f.getDateAsShortString());
						// Numbers are formatted with Locale.ENGLISH, so the decimal separator is a
						// dot whatever the device locale.
						result = result + String.format(Locale.ENGLISH,"%s;", f.getTimeAsString());
						result = result + String.format(Locale.ENGLISH,"%.0f;", f.getCalories());
						result = result + String.format(Locale.ENGLISH,"%.2f;", Global.so.pUnits == Constants.METRIC ? f.getLength() : f.getLengthinMiles());
						if (Global.so.pUnits == Constants.METRIC){
							result = result + String.format(Locale.ENGLISH,"%.2f;", f.getPaceinKM_H());
						}else{
							result = result + String.format(Locale.ENGLISH,"%.2f;", f.getPaceinMI_H());
						}
						if (Global.so.pUnits == Constants.METRIC){
							// In metric mode, a maximum speed that formats as "Infinity;" leaves
							// the cell empty, and only the separator is written.
							String res = (String.format(Locale.ENGLISH,"%.2f;", f.getMaxSpeedinKM_H()));
							if (res.equals("Infinity;")==false){
								result = result 
										+ res;
							} else {
								result = result + ";";
							}
						}else{
							result = result + (String.format(Locale.ENGLISH,"%.2f;", f.getMaxSpeedinMI_H()));
						}
						if (Global.so.pUnits == Constants.METRIC){
							result = result + String.format(Locale.ENGLISH,"%.0f;", f.getHeightsInMeter());
						}else{
							result = result + String.format(Locale.ENGLISH,"%.0f;", f.getHeightsinFoot());
						}
						result = result + String.format(Locale.ENGLISH,"%.0f;", f.getMaxHF());
						result = result + String.format(Locale.ENGLISH,"%.0f;", f.getAVGHF());
						result = result + String.format(Locale.ENGLISH,"%.0f;", f.getSteps());
						// Line breaks in the comment become spaces, so each entry stays on one
						// line, and semicolons become commas, so the comment stays in one column.
						result = result + String.format("%s;",f.getComment().replace("\n", " ").replace(";", ","));
						result = result+"\n";
	
					}
				  C.moveToNext();
				}
				C.close();
			}
		
		return result;
	}
	
	/**
	 * Each line of pWeightentryfields is a "|"-separated row. Field 0 is the position and field 2
	 * is the enabled flag, so "3|x|1" enables position 3. The first enabled match returns true,
	 * and a position with no enabled row gives false. Empty lines are skipped. A non-numeric
	 * field throws NumberFormatException.
	 */
	public Boolean isFieldEnabled(int position){
		
		String[] strings = Global.so.pWeightentryfields.split("\n");
		
		for (short i = 0; i < strings.length; i++) {
			String[] row = strings[i].split("\\|");
			// A row whose position matches needs at least three fields; with fewer, reading row[2]
			// throws ArrayIndexOutOfBoundsException.
			if (row.length >0 && !row[0].isEmpty()){
				//Row 0 == fieldPosition);
				if (Integer.parseInt(row[0].toString())==position){
					//row 2 == enabled
					if (Short.parseShort(row[2])==1){
						return true;
					}
				}
			}
		}
		return false;
	}
}//Ende AllFitness-Klasse

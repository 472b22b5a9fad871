/*
 * Reads and writes body-weight entries in the shared ZALL table through the static
 * DataBaseHelper.db, where weight rows are those with Z_ENT equal to ENTITY_WEIGHT and ZUSERNUMBER
 * equal to Global.mActiveUser. saveOneWeight() inserts or updates by Z_PK, loadOneWeight() maps
 * one row onto a OneWeight, and the two newest-entry methods find the active user's highest Z_PK
 * and load that row. getDataAsCSV() exports the entries inside the global date filter as
 * semicolon-separated text, deciding each optional column with isFieldEnabled(), which reads the
 * field settings in Global.so. The class holds no state of its own, so every result depends on the
 * globals at call time.
 */
package com.mivotix.ibody.app.Weights;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.Date;
import java.util.Locale;

public class AllWeights {


    /**
     * Counts the active user's weight rows; only one column is fetched because just the row count
     * is used.
     */
    public int getCompleteRecordCount() {
        String selection = "Z_ENT = " + Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser;
        String[] cols = new String[] {"ZUSERNUMBER"};
        Cursor cursor = DataBaseHelper.db.query("ZALL",cols,selection,null,null,null,null);

        int cnt = 0;
        if (cursor != null) {
            cnt = cursor.getCount();
        }
        cursor.close();
        return cnt;
    }

    /**
     * Looks up a row whose Z_PK equals onew's id, inserts a new row when none exists and updates
     * it otherwise; the method returns true whatever the insert or update did.
     */
    public boolean saveOneWeight(OneWeight onew) {
        String selection = "Z_PK = " + onew.getMyid();
        String[] cols = new String[] {"Z_PK"};
        Cursor cursor = DataBaseHelper.db.query("ZALL",cols,selection,null,null,null,null);

        // Every column is written on both paths, and ZUSERNUMBER and Z_ENT are set from the active
        // user and the weight entity, so the saved row belongs to the current user whatever
        // usernumber onew carries.
        if (cursor != null) {
            //CHECK, if we found a record inside DB
            ContentValues cont = new ContentValues();
            cont.put("ZTIDATE",onew.getDateAsDouble());
            cont.put("ZENTRYCOMMENT",onew.getComment());
            cont.put("ZARMINCM",onew.getArminCM());
            cont.put("ZBONES",onew.getBonesRelativeinProzent());
            cont.put("ZBREASTINCM",onew.getBreastinCM());
            cont.put("ZFAT",onew.getFatRelativeinProzent());
            cont.put("ZHIPINCM",onew.getHipinCM());
            cont.put("ZLEGINCM",onew.getLeginCM());
            cont.put("ZMUSCLES",onew.getMusclesRelativeinProzent());
            cont.put("ZWAISTINCM",onew.getWaistinCM());
            cont.put("ZWATER",onew.getWaterRelativeinProzent());
            cont.put("ZWEIGHTVALUE",onew.getWeightvalueinKG());
            cont.put("ZUSERNUMBER",Global.mActiveUser);
            cont.put("Z_ENT",Constants.ENTITY_WEIGHT);

            // The insert does not write onew's id into Z_PK; onew takes the key the table assigns.
            if (cursor.getCount() == 0) {
                //NOT FOUND, INSERT NEW ONE
                long newId = DataBaseHelper.db.insert("ZALL", null, cont);
                // insert() returns -1 on failure, in which case onew keeps its old id; when the id
                // matched no row, for example a time-based id from
                // createNewOneWeightFromLastOneWeight(), onew ends up holding the newly assigned
                // key.
                if (newId != -1) onew.setMyid(String.valueOf(newId));
            } else {
                //UPDATE EXISTING ONE
                cont.put("Z_PK", onew.getMyidAsInteger());

                // The update binds the id as an argument, while the lookup above places it
                // directly into the SQL text, so the id must be numeric text for the lookup to
                // match.
                String whereClause = String.format("%s=?","Z_PK");
                String whereArgs[] = {onew.getMyid()};
                DataBaseHelper.db.update("ZALL",cont,whereClause,whereArgs);

            }
        }
        cursor.close();
        return true;

    }

    /**
     * Returns null when no row has this key; Z_ENT and ZUSERNUMBER are not checked, so any ZALL
     * row with that key is mapped as a weight entry.
     */
    public OneWeight loadOneWeight(int myid) {
        String selection = "Z_PK = " + myid;
        OneWeight onew = null;
        String query = String.format("SELECT * FROM %s WHERE %s;","ZALL", selection);
        Cursor cursor = DataBaseHelper.db.rawQuery(query, null);

        if (cursor != null) {
            if(cursor.getCount() > 0) {
                // Only the first row is read; the key selects at most one row when Z_PK is unique.
                cursor.moveToFirst();
                onew = new OneWeight();
                onew.setMyid(cursor.getString(cursor.getColumnIndex("Z_PK")));
                onew.setUsernumber(cursor.getShort(cursor.getColumnIndex("ZUSERNUMBER")));
                onew.setWeightvalueinKG(cursor.getDouble(cursor.getColumnIndex("ZWEIGHTVALUE")));
                onew.setArminCM(cursor.getDouble(cursor.getColumnIndex("ZARMINCM")));
                onew.setBones(cursor.getDouble(cursor.getColumnIndex("ZBONES")));
                onew.setBreastinCM(cursor.getDouble(cursor.getColumnIndex("ZBREASTINCM")));
                onew.setFat(cursor.getDouble(cursor.getColumnIndex("ZFAT")));
                onew.setHipinCM(cursor.getDouble(cursor.getColumnIndex("ZHIPINCM")));
                onew.setWaistinCM(cursor.getDouble(cursor.getColumnIndex("ZWAISTINCM")));
                onew.setLeginCM(cursor.getDouble(cursor.getColumnIndex("ZLEGINCM")));
                onew.setMuscles(cursor.getDouble(cursor.getColumnIndex("ZMUSCLES")));
                onew.setWater(cursor.getDouble(cursor.getColumnIndex("ZWATER")));
                // ZTIDATE is stored as a number; getDataAsCSV() compares it with epoch seconds
                // when filtering by date.
                onew.setDateAsDouble(cursor.getDouble(cursor.getColumnIndex("ZTIDATE")));
                onew.setComment(cursor.getString(cursor.getColumnIndex("ZENTRYCOMMENT")));
            }
        }
        cursor.close();
        return onew;
    }

    /**
     * Uses the active user's entry with the highest Z_PK, which is not necessarily the latest by
     * date, as a template for a new entry, giving it a new id and today's date so saving it
     * creates a row instead of overwriting the template.
     */
    public OneWeight createNewOneWeightFromLastOneWeight() {
        String selection = "Z_ENT = " + Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser;
        OneWeight onew = null;
        String query = String.format("SELECT z_pk FROM zall WHERE %s ORDER BY z_pk DESC LIMIT 1;", selection);
        Cursor cursor = DataBaseHelper.db.rawQuery(query, null);

        if (cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The key was just read from ZALL, so loadOneWeight() finds the row and returns
                // non-null here.
                onew = loadOneWeight(cursor.getInt(0));
                // The new id is the current time in milliseconds written as decimal text.
                onew.setMyid(String.format("%d", new Date().getTime()));
                onew.setDate(new Date());
            }
        }
        cursor.close();

        // The user has no weight entries yet, so the defaults are 70 kg, an empty comment and a
        // time-based id.
        if (onew == null) {
            //Create New One Weight Entry
            onew = new OneWeight();
            onew.setDate(new Date());
            onew.setWeightvalueinKG(70);
            onew.setComment("");
            onew.setMyid(String.format("%d", new Date().getTime()));
        }
        return onew;
    }

    /**
     * Same lookup as above, but returns null when the active user has no weight entries and marks
     * the copy with id "-1" and the current date.
     */
    public OneWeight getNewestWeight() {
        String selection = "Z_ENT = " + Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser;
        OneWeight onew = null;
        String query = String.format("SELECT z_pk FROM zall WHERE %s ORDER BY z_pk DESC LIMIT 1;", selection);
        Cursor cursor = DataBaseHelper.db.rawQuery(query, null);

        if (cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                onew = loadOneWeight(cursor.getInt(0));
                onew.setMyid("-1");
                onew.setDate(new Date());
            }
        }
        cursor.close();
        return onew;
    }

    /**
     * Deletes the row whose Z_PK equals onew's id after closing and reopening the shared helper;
     * any exception is printed and leaves the count at 0, so the result is true only when exactly
     * one row was removed.
     */
    public Boolean deleteOneWeight(OneWeight onew) {
        String whereClause = String.format("%s=%s","Z_PK",onew.getMyid());
        int ret = 0;
        try {
            //Purge from DB
            Global.dbh.close();
            Global.dbh.openDataBase();
            ret = DataBaseHelper.db.delete("ZALL",whereClause,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret == 1;
    }

    /**
     * Builds a header line and then one line per entry, newest date first, with every value ending
     * in ";" and each line ending in "\n"; the date and comment columns are always present, and
     * each optional column is written in the header and in every row under the same test and
     * order, so the columns stay aligned.
     */
    public String getDataAsCSV(Context context) {
        // Circumference columns are labelled cm only for METRIC and inch otherwise; the body uses
        // the same test to pick the cm or inch getters.
        String unit = "inch";
        if (Global.so.pUnits == Constants.METRIC) {
            unit = "cm";
        }
        String ret = "";
        ret += String.format("%s;",context.getString(R.string.Datum));
        // If pWeightUnit matches none of KG, POUND or STONES, no weight column appears even when
        // the field is enabled, and the body skips it the same way.
        if (Global.so.pWeightUnit == Constants.KG) {
            if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal())) {
                ret += String.format("%s %s %s;", context.getString(R.string.Gewicht), context.getString(R.string.In),"kg");
            }
        } else if (Global.so.pWeightUnit == Constants.POUND) {
            if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal())) {
                ret += String.format("%s %s %s;", context.getString(R.string.Gewicht), context.getString(R.string.In),"lb");
            }
        } else if (Global.so.pWeightUnit == Constants.STONES) {
            if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal())) {
                ret += String.format("%s %s %s;", context.getString(R.string.Gewicht), context.getString(R.string.In),"st");
            }
        }
        // "%%" writes a literal percent sign after the localized label.
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal())) {ret += String.format("%s %s %%;",context.getString(R.string.Fettanteil), context.getString(R.string.In));}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal())) {ret += String.format("%s %s %%;",context.getString(R.string.Wasseranteil), context.getString(R.string.In));}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal())) {ret += String.format("%s %s %%;",context.getString(R.string.Muskelanteil), context.getString(R.string.In));}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal())) {ret += String.format("%s %s %%;",context.getString(R.string.Knochenanteil), context.getString(R.string.In));}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())) {ret += String.format("%s %s %s;",context.getString(R.string.Taillenumfang), context.getString(R.string.In),unit);}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())) {ret += String.format("%s %s %s;",context.getString(R.string.Hueftumfang), context.getString(R.string.In),unit);}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())) {ret += String.format("%s %s %s;",context.getString(R.string.Oberarmumfang), context.getString(R.string.In),unit);}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())) {ret += String.format("%s %s %s;",context.getString(R.string.Oberschenkelumfang), context.getString(R.string.In),unit);}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())) {ret += String.format("%s %s %s;",context.getString(R.string.Brustumfang), context.getString(R.string.In),unit);}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BMI.ordinal())) {ret += String.format("%s;",context.getString(R.string.BMI));}
        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WHR.ordinal())) {ret += String.format("%s;",context.getString(R.string.WHR));}
        ret += String.format("%s;",context.getString(R.string.Kommentar));
        ret += "\n";

        //GENERATE BODY
        String selection = "Z_ENT = " + Constants.ENTITY_WEIGHT + " AND ZUSERNUMBER = " + Global.mActiveUser + " AND " + String.format("(%s >= %d AND %s <= %d)","ZTIDATE",Global.pDateFilterFrom.getTime() / 1000,"ZTIDATE",Global.pDateFilterTo.getTime() / 1000);
        // Only keys are selected; each row is then loaded again through loadOneWeight(), one extra
        // query per entry.
        Cursor cursor = DataBaseHelper.db.query("ZALL",new String[]{"Z_PK"},selection,null,null,null,String.format("%s DESC", "ZTIDATE"));
        // With no matching rows the loop never runs and only the header line is returned.
        boolean rc = (cursor != null && cursor.moveToFirst());
        while (rc ) {
            if (!cursor.isAfterLast()) {
                OneWeight onew = loadOneWeight(cursor.getInt(0));
                if (onew != null) {
                    ret += String.format("%s;",onew.getDateAsShortString());
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal())) {
                        if (Global.so.pWeightUnit == Constants.KG) {
                            // Locale.ENGLISH keeps a decimal point, so 72.5 becomes "72.50" in
                            // every locale, whereas the header labels follow the app's language.
                            ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWeightvalueinKG());
                        } else if (Global.so.pWeightUnit == Constants.POUND) {
                            ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWeightvalueinPound());
                        } else if (Global.so.pWeightUnit == Constants.STONES) {
                            // Stones are written as the text getWeightConverted() returns, not as
                            // a two-decimal number.
                            ret += String.format(Locale.ENGLISH, "%s;",onew.getWeightConverted());
                        }
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getFatRelativeinProzent());}
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWaterRelativeinProzent());}
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getMusclesRelativeinProzent());}
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getBonesRelativeinProzent());}
                    // Same METRIC test as the header's unit label, so the values match the
                    // labelled unit.
                    if (Global.so.pUnits == Constants.METRIC) {
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWaistinCM());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getHipinCM());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getArminCM());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getLeginCM());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getBreastinCM());}
                    } else {
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWaistinInch());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getHipinInch());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getArminInch());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getLeginInch());}
                        if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getBreastinInch());}
                    }
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_BMI.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getBmiAsDouble());}
                    if (isFieldEnabled(Constants.GRAPHICMODES.GR_WEIGHT_WHR.ordinal())) {ret += String.format(Locale.ENGLISH, "%.2f;",onew.getWHRAsDouble());}
                    // Line breaks in the comment become spaces so each entry stays on one line,
                    // and semicolons become commas so the comment stays in one column.
                    ret += String.format("%s;",onew.getComment().replace("\n"," ").replace(";", ","));
                    ret += "\n";
                }
            }
            // The loop ends when moveToNext() fails after the last row.
            rc = cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Each line of pWeightentryfields is split on "|". A field is enabled when the first part
     * equals the given ordinal and the third part parses to 1, for example "3|x|1" enables ordinal
     * 3. The middle part is ignored. Empty lines are skipped. A matching line with fewer than
     * three parts, or any other line whose first part is not a number, throws.
     */
    public Boolean isFieldEnabled(int mygraphicmode) {
        String ar[] = Global.so.pWeightentryfields.split("\n");
        String other[];
        for (short i = 0; i < ar.length; ++i) {
            other = ar[i].split("\\|");
            if (other.length > 0 && !other[0].isEmpty()) {
                // A line for this ordinal whose third part is not 1 does not end the search, so a
                // later line for the same ordinal can still enable the field.
                if (Integer.parseInt(other[0].toString()) == mygraphicmode) {
                    if (Short.parseShort(other[2]) == 1) {
                        return true;
                    }
                }
            }
        }
        // Reached when no line enables the ordinal; getDataAsCSV() calls this for every optional
        // column of every row, splitting the setting again each time.
        return false;
    }

}

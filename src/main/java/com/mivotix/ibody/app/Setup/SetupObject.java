/*
 * Loads and saves the app's per-user settings. It uses two stores: a private SharedPreferences
 * file for favourites, backup account, time filter range, password and module flags, and the
 * ZSETUP table, where ZMYID picks one row per user. restorePreferences must run before the public
 * fields or favourite methods are used. It fills the fields, creates the active user's row if it
 * is missing, supplies defaults, and reads the names and active flags of users 1 to 4. The write
 * methods then save one value at a time: the *2Pref methods go to the shared file, and the others
 * update a ZSETUP row chosen by Global.mActiveUser or by a given id.
 */
package com.mivotix.ibody.app.Setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.DoItRight.OneUebung;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SetupObject {

    /**
     * Used only in the constructor to open the preferences file.
     */
    private final Context context;
    /**
     * The single preferences file that restorePreferences reads and that every *2Pref writer
     * commits to, so both sides must use the same keys.
     */
    private final SharedPreferences sharedPrefs;
    /**
     * Newline-separated entries in the form <id>|<name>|<active>, the same layout as the defaults
     * appended below and as pBloodentryfields.
     */
    public String pWeightentryfields;
    public String pBloodentryfields;

    public String pUserName;
    /**
     * After restorePreferences this is never null: a missing key yields a Date at epoch zero.
     */
    public Date pLiteMade2Full = null;
    public String pPassword;
    public Integer pUnits;
    public Date pBirthday;
    public Integer pGender;
    public Float pGoalweightInKg;
    public Integer pHeightInCm;
    public Integer pWeightUnit;
    public Integer pBloodUnit;
    public Integer pWeekstartswith;
    public String pFavSportAsID;
    public Boolean pBluetoothHF;
    public String pWithingsMail;
    public String pWithingsPassword;
    public String pWithingsUserID;
    public Date pLastBackupSaved;
    public Date pLastBackupRestored;
    public String pBackupAccountName;
    public String pBackupAccountPassword;
    public Date pStartFilterFrom;
    public Date pStartFilterTo;
    public int pFilterKind;
    public Integer pBMI_Kind;
    public String pUser1;
    public String pUser2;
    public String pUser3;
    public String pUser4;
    public Boolean pUser2Active;
    public Boolean pUser3Active;
    public Boolean pUser4Active;
    public Boolean pIsMainUser;
    public Integer pFatEntry;
    public Integer pWaterEntry;
    public Integer pBonesEntry;
    public Integer pMuscleEntry;
    public boolean pBloodModulePurchased;
    public boolean pFitnessModulePurchased;

    /**
     * Name of the preferences file opened in the constructor; renaming it would make
     * restorePreferences read an empty file, so every value would fall back to its default.
     */
    public String PREFS_NAME = "iBody_prefs";
    /**
     * Favourite exercise ids stored as decimal strings, one set per user id 1 to 4, persisted
     * under the keys pStFavUebungen1 to pStFavUebungen4.
     */
    private Set<String> pstFavUebungen1;
    private Set<String> pstFavUebungen2;
    private Set<String> pstFavUebungen3;
    private Set<String> pstFavUebungen4;

    /**
     * Only opens the preferences file; every field stays unset or null until restorePreferences is
     * called.
     */
    public SetupObject(Context ctx) {
        context = ctx;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Fills all fields for Global.mActiveUser. Preference values come first, then the ZSETUP row
     * (inserted first if absent), then default field lists, and finally the names and flags of
     * users 1 to 4, each read with its own query.
     */
    public void restorePreferences() {
        this.pLiteMade2Full               = new Date(sharedPrefs.getLong("pLiteMade2Full",                     0));
        // getStringSet returns a set that must not be modified, so each set is copied into a new
        // HashSet before switchIDFavoritUebung changes it.
        this.pstFavUebungen1              = new HashSet<String>(sharedPrefs.getStringSet(    "pStFavUebungen1",           new HashSet<String>()));
        this.pstFavUebungen2              = new HashSet<String>(sharedPrefs.getStringSet(    "pStFavUebungen2",           new HashSet<String>()));
        this.pstFavUebungen3              = new HashSet<String>(sharedPrefs.getStringSet(    "pStFavUebungen3",           new HashSet<String>()));
        this.pstFavUebungen4              = new HashSet<String>(sharedPrefs.getStringSet(    "pStFavUebungen4",           new HashSet<String>()));
        this.pBackupAccountName           = sharedPrefs.getString(       "pBackupAccountName",        "");
        this.pBackupAccountPassword       = sharedPrefs.getString(       "pBackupAccountPassword",    "");
        this.pLastBackupSaved             = new Date(sharedPrefs.getLong("pLastBackupSaved",                   0));
        this.pLastBackupRestored          = new Date(sharedPrefs.getLong("pLastBackupRestored",                0));
        this.pPassword                    = sharedPrefs.getString(       "pPassword",                 "");
        this.pBloodModulePurchased        = sharedPrefs.getBoolean(      "pBloodModulePurchased",     false);
        this.pFitnessModulePurchased      = sharedPrefs.getBoolean(      "pFitnessModulePurchased",   false);
        this.pStartFilterFrom             = new Date(sharedPrefs.getLong("pStartFilterFrom",                   0));
        this.pStartFilterTo               = new Date(sharedPrefs.getLong("pStartFilterTo",                     0));
        // A missing filter kind defaults to the FREEFILTER ordinal.
        this.pFilterKind                  = (int) sharedPrefs.getInt(             "pFilterKind",              Constants.TIMEFILTER.FREEFILTER.ordinal());

        // Zero means no stored value. The range then becomes January 1 through December 31 of the
        // current year, and both ends keep the current time of day because only month and day are
        // set.
        if (pStartFilterFrom.getTime() == 0) {
            pStartFilterFrom = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(pStartFilterFrom);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            pStartFilterFrom = cal.getTime();
        }
        if (pStartFilterTo.getTime() == 0) {
            pStartFilterTo = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(pStartFilterTo);
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.DAY_OF_MONTH, 31);
            pStartFilterTo = cal.getTime();
        }

        // The user with id 1 counts as the main user.
        pIsMainUser = Global.mActiveUser==1;

        final String TBL_SETUP      = "ZSETUP";

        String            cST;
        Cursor            cursor;

        // create the setup row for the active user if it does not exist yet
        String selection  = "ZMYID = " + Global.mActiveUser;
        String[] fields   = new String[]{"ZMYID"};
        // Only ZMYID is fetched, because this query just checks whether the active user already
        // has a row.
        cursor =  DataBaseHelper.db.query(TBL_SETUP, fields, selection, null, null, null, null);

        if (cursor != null && cursor.getCount() == 0) {
            String tablename  = TBL_SETUP;
            String tablefield = "ZMYID";
            String tablefield2 = "ZGENDER";

            // Creates a minimal row with the id and the male gender constant, so the following
            // query always finds a row to move to; all other columns keep the table's defaults.
            cST = String.format("insert into %s (%s, %s) values (%s, %s)", tablename, tablefield, tablefield2,
                    Global.mActiveUser, Constants.GENDER_MALE);
            DataBaseHelper.db.execSQL(cST);
        }
        //noinspection all
        cursor.close();

//      get user-values
// ------------------
        selection = "ZMYID = " + Global.mActiveUser;
        // Every column read below must be listed here, because getColumnIndex returns -1 for a
        // column that was not selected.
        fields    = new String[]{"ZMYID", "ZGENDER", "ZGOALWEIGHT_IN_KG", "ZHEIGHT_IN_CM", "ZMES_UNIT", "ZMOL_UNIT" ,
                        "ZWEIGHT_UNIT", "ZUSERNAME", "ZWI_MAIL", "ZWI_PASSWORD", "ZWI_USER" ,"ZNBLUETOOTHBELTIGNORE",
                        "ZTIBIRTHDAY", "ZBEGIN_WEEK", "ZWEIGHTENTRYFIELDS", "ZBMIKIND", "ZFATENTRY", "ZWATERENTRY", "ZBONESENTRY",
                        "ZMUSCLEENTRY", "ZBODYVALUESENTRYFIELD", "ZSPORT_ID"};
        cursor = DataBaseHelper.db.query(TBL_SETUP, fields, selection, null, null, null, null);

        if (cursor != null) {
            // The row exists because of the insert above, so the first row holds this user's
            // values.
            cursor.moveToFirst();

            pGender            = cursor.getInt(cursor.getColumnIndex(            "ZGENDER"));
            pHeightInCm        = cursor.getInt(cursor.getColumnIndex(            "ZHEIGHT_IN_CM"));
            pGoalweightInKg    = cursor.getFloat(cursor.getColumnIndex(          "ZGOALWEIGHT_IN_KG"));
            pUnits             = cursor.getInt(cursor.getColumnIndex(            "ZMES_UNIT"));
            pWeightUnit        = cursor.getInt(cursor.getColumnIndex(            "ZWEIGHT_UNIT"));
            pBloodUnit         = cursor.getInt(cursor.getColumnIndex(            "ZMOL_UNIT"));
            pWeekstartswith    = cursor.getInt(cursor.getColumnIndex(            "ZBEGIN_WEEK"));
            pUserName          = cursor.getString(cursor.getColumnIndex(         "ZUSERNAME"));
            pWithingsMail      = cursor.getString(cursor.getColumnIndex(         "ZWI_MAIL"));
            pWithingsPassword  = cursor.getString(cursor.getColumnIndex(         "ZWI_PASSWORD"));
            pWithingsUserID    = cursor.getString(cursor.getColumnIndex(         "ZWI_USER"));
            // True only when the stored value is exactly 1; 0, 2 or NULL all give false.
            pBluetoothHF       = cursor.getInt(cursor.getColumnIndex(            "ZNBLUETOOTHBELTIGNORE")) == 1;
            double b           = cursor.getDouble(cursor.getColumnIndex(         "ZTIBIRTHDAY"));
            // ZTIBIRTHDAY holds seconds counted from Constants.AUSGLEICHSWERT_DATUM, the reverse
            // of writeDate: a stored 100 becomes 100 000 ms after that offset. The value is read
            // as a double, so whole seconds are kept exactly before the scaling.
            pBirthday          = new Date((long) ((b * 1000) + Constants.AUSGLEICHSWERT_DATUM));
            pWeightentryfields = cursor.getString(cursor.getColumnIndex(         "ZWEIGHTENTRYFIELDS"));
            // In the IBODY version, when the stored field list has fewer than six
            // newline-separated entries, seven more entries are appended after the stored text,
            // all inactive except WHR.
            if (Global.vVersion==Global.VERSION.IBODY && Global.so.pWeightentryfields.split("\n").length < 6) pWeightentryfields = pWeightentryfields + ("5|Wasseranteil|0\n" +
                                                                                                                                                             "6|Muskelanteil|0\n" +
                                                                                                                                                             "7|Knochenanteil|0\n" +
                                                                                                                                                             "2|WHR|1\n" +
                                                                                                                                                             "10|Oberarmumfang|0\n" +
                                                                                                                                                             "11|Oberschenkelumfang|0\n" +
                                                                                                                                                             "38|Brustumfang|0");
            // NULL is possible here and is replaced by the default blood field list right below.
            pBloodentryfields  = cursor.getString(cursor.getColumnIndex(         "ZBODYVALUESENTRYFIELD"));
            pBMI_Kind          = cursor.getInt(cursor.getColumnIndex(            "ZBMIKIND"));
            pFatEntry          = cursor.getInt(cursor.getColumnIndex(            "ZFATENTRY"));
            pWaterEntry        = cursor.getInt(cursor.getColumnIndex(            "ZWATERENTRY"));
            pBonesEntry        = cursor.getInt(cursor.getColumnIndex(            "ZBONESENTRY"));
            pMuscleEntry       = cursor.getInt(cursor.getColumnIndex(            "ZMUSCLEENTRY"));
            pFavSportAsID      = cursor.getString(cursor.getColumnIndex(         "ZSPORT_ID"));
        }
        //noinspection all
        cursor.close();

        if (pBloodentryfields == null) {
            // default blood value fields: <id>|<name>|<active>
            pBloodentryfields =
                      "13|Systolisch|1\n"+
                      "14|Diastolisch|1\n"+
                      "15|Puls|1\n"+
                      "34|Blutzucker|1\n"+
                      "17|Gesamtcholesterin|1\n"+
                      "20|Triglyceride|1\n"+
                      "19|LDL-Cholesterin|1\n"+
                      "16|K\u00f6rpertemperatur|0\n"+
                      "18|HDL-Cholesterin|0\n"+
                      "33|Laktat|1";
        }

        // Reset before the lookups, so a previous call's names or flags cannot survive when a row
        // is missing.
        pUser1="";
        pUser2="";
        pUser3="";
        pUser4="";
        pUser2Active=false;
        pUser3Active=false;
        pUser4Active=false;

        // These four queries use fixed ids 1 to 4 regardless of the active user, so every call
        // reloads the whole user list shown for switching.
        cursor =  DataBaseHelper.db.query(TBL_SETUP, new String[]{"ZUSERNAME", "ZUSERAKTIV"}, "ZMYID = 1", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            pUser1 = cursor.getString(cursor.getColumnIndex("ZUSERNAME"));
        }
        //noinspection all
        cursor.close();
        cursor =  DataBaseHelper.db.query(TBL_SETUP, new String[]{"ZUSERNAME", "ZUSERAKTIV"}, "ZMYID = 2", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            pUser2 = cursor.getString(cursor.getColumnIndex("ZUSERNAME"));
            pUser2Active = cursor.getInt(cursor.getColumnIndex("ZUSERAKTIV")) == 1;
        }
        //noinspection all
        cursor.close();
        cursor =  DataBaseHelper.db.query(TBL_SETUP, new String[]{"ZUSERNAME", "ZUSERAKTIV"}, "ZMYID = 3", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // For users 3 and 4 a null name also clears the active flag, so an unnamed user never
            // counts as active.
            pUser3Active = cursor.getInt(cursor.getColumnIndex("ZUSERAKTIV")) == 1;
            pUser3 = cursor.getString(cursor.getColumnIndex("ZUSERNAME"));
            if (pUser3==null) {
                pUser3 = "";
                pUser3Active=false;
            }
        }
        //noinspection all
        cursor.close();
        cursor =  DataBaseHelper.db.query(TBL_SETUP, new String[]{"ZUSERNAME", "ZUSERAKTIV"}, "ZMYID = 4", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            pUser4Active = cursor.getInt(cursor.getColumnIndex("ZUSERAKTIV")) == 1;
            pUser4 = cursor.getString(cursor.getColumnIndex("ZUSERNAME"));
            if (pUser4==null) {
                pUser4 = "";
                pUser4Active=false;
            }
        }
        //noinspection all
        cursor.close();

        // missing user names fall back to empty and inactive
        if (pUser1 == null)          pUser1 = "";
        if (pUser2 == null) {
            pUser2=     "";
            pUser2Active = false;
        }
        if (pUser3 == null) {
            pUser3 = "";
            pUser3Active = false;
        }
        if (pUser4 == null) {
            pUser4 = "";
            pUser4Active = false;
        }
    }
    /**
     * Returns full years between pBirthday and today, so restorePreferences must have run first. A
     * future birthday throws IllegalArgumentException. For example, a year difference of 34 with
     * the same month and a birth day of 15 against today's 10 gives 34, then 33.
     */
    public int getAgeOfUser() {
        Calendar today = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(pBirthday);

        if (dob.after(today)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }

        int year1 = today.get(Calendar.YEAR);
        int year2 = dob.get(Calendar.YEAR);
        // This first estimate counts the birthday of the current year as already reached; the
        // checks below subtract one year if it has not come yet.
        int age = year1 - year2;

        int month1 = today.get(Calendar.MONTH);
        int month2 = dob.get(Calendar.MONTH);
        // A later birth month always means this year's birthday is still ahead. The day is
        // compared only when the months are equal, and an equal day keeps the full year
        // difference.
        if (month2 > month1) {
            age--;
        }
        else if (month1 == month2) {
            int day1 = today.get(Calendar.DAY_OF_MONTH);
            int day2 = dob.get(Calendar.DAY_OF_MONTH);

            if (day2 > day1) {
                age--;
            }
        }
        return age;
    }
    private boolean checkArrayContainsString(String[] ar, String s) {
        for (int i = 0 ; i < ar.length ; i++) {
            String[] rows = ar[i].split("\\|");   // entry format: <id>|<name>|<active>
            if (rows[1].replace("\u00f6","oe").replace("\u00e4", "ae").replace("-","_").equals(s)) return true;
        }
        return false;
    }
    private String checkBloodValues(String sOld) {
        String sNew = sOld;

        if (Global.vVersion == Global.VERSION.ILOSEWEIGHT) return sNew;
        if (sOld == null)                                  return sOld;

        String[] ar = sOld.split("\n");
        if (!checkArrayContainsString(ar,"Blutzucker"))
            sNew += String.format("%d|%s|0%n", Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal(), "Blutzucker");
        if (!checkArrayContainsString(ar,"Pulsamplitude"))
            sNew += String.format("%d|%s|0%n", Constants.GRAPHICMODES.GR_BODY_VALUES_AMPLI.ordinal(), "Pulsamplitude");
        if (!checkArrayContainsString(ar,"Laktat"))
            sNew += String.format("%d|%s|0%n", Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal(), "Laktat");
        return sNew;
    }

    /**
     * Toggles one exercise id in the active user's favourite set: it is removed if present,
     * otherwise added. The whole set is then committed under that user's key, so the preference
     * file always mirrors the in-memory set. Ids outside users 1 to 4 change nothing.
     */
    public void switchIDFavoritUebung(int iD) {
        String s;

        s = String.format("%d", iD);
        if (Global.mActiveUser == 1) {
            if (pstFavUebungen1.contains(s)) pstFavUebungen1.remove(s);
            else                             pstFavUebungen1.add(s);
            // The complete set is written again, because SharedPreferences stores string sets only
            // as a whole.
            writeStringSet2Pref( "pStFavUebungen1", pstFavUebungen1);

        } else if (Global.mActiveUser == 2) {
            if (pstFavUebungen2.contains(s)) pstFavUebungen2.remove(s);
            else                             pstFavUebungen2.add(s);
            writeStringSet2Pref( "pStFavUebungen2", pstFavUebungen2);

        } else if (Global.mActiveUser == 3) {
            if (pstFavUebungen3.contains(s)) pstFavUebungen3.remove(s);
            else                             pstFavUebungen3.add(s);
            writeStringSet2Pref( "pStFavUebungen3", pstFavUebungen3);

        } else if (Global.mActiveUser == 4) {
            if (pstFavUebungen4.contains(s)) pstFavUebungen4.remove(s);
            else                             pstFavUebungen4.add(s);
            writeStringSet2Pref( "pStFavUebungen4", pstFavUebungen4);
        }

    }
    /**
     * Looks up the id as a decimal string in the active user's set, the same form that
     * switchIDFavoritUebung stores; an active user outside 1 to 4 gives false.
     */
    public boolean isIDFavoritUebung(int iD) {
        String s;

        s = String.format("%d", iD);
        if (Global.mActiveUser == 1) {
            return pstFavUebungen1.contains(s);
        } else if (Global.mActiveUser == 2) {
            return pstFavUebungen2.contains(s);
        } else if (Global.mActiveUser == 3) {
            return pstFavUebungen3.contains(s);
        } else if (Global.mActiveUser == 4) {
            return pstFavUebungen4.contains(s);
        }
        return false;
    }
    /**
     * Resolves each favourite id of the active user to an exercise through Global.au. Ids with no
     * matching exercise are skipped.
     */
    public ArrayList<OneUebung> getFavoritenAsArray() {
        int iD;
        ArrayList<OneUebung> ar = new ArrayList<OneUebung>();

        Set<String> stFav = null;
        if      (Global.mActiveUser == 1) stFav = pstFavUebungen1;
        else if (Global.mActiveUser == 2) stFav = pstFavUebungen2;
        else if (Global.mActiveUser == 3) stFav = pstFavUebungen3;
        else if (Global.mActiveUser == 4) stFav = pstFavUebungen4;

        for(String value : stFav){
            iD = Integer.parseInt(value);
            OneUebung ou = Global.au.getUebungWithID(iD);
            // Each item is inserted at the front, so the list is the reverse of the HashSet's
            // iteration order, which is itself unspecified.
            if (ou != null) ar.add(0, ou);
        }
        return ar;
    }
    /**
     * Stores a string under the given key and commits synchronously, so a following
     * restorePreferences sees the value.
     */
    public void writeString2Pref(String tablefield, String v4s) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(tablefield, (v4s));
        editor.commit();
    }
    /**
     * Sets one text column in the active user's ZSETUP row; a null value is written as the text
     * "null" because of String.valueOf.
     */
    public void writeString(String tablefield, String v4s) {
        // quotes are doubled so the value stays inside its SQL string literal
        String cST = String.format("update %s set %s = '%s' where %s = %x", "ZSETUP", tablefield, String.valueOf(v4s).replace("'", "''"), "ZMYID",  Global.mActiveUser);
        DataBaseHelper.db.execSQL(cST);
    }
    
    public void writeInteger2Pref(String tablefield, Integer v4i) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt( tablefield,v4i);
        editor.commit();
    }
    public void writeInteger(String tablefield, Integer v4i) {
        // The user id is formatted with %x, which is hexadecimal; for the ids 1 to 4 used here it
        // reads the same as decimal.
        String cST = String.format("update %s set %s = %d where %s = %x", "ZSETUP",  tablefield, v4i, "ZMYID",  Global.mActiveUser);
        DataBaseHelper.db.execSQL(cST);
    }

    public void writeBoolean(String tablefield, Boolean v4b) {
        int i = 0;
        if (v4b) i = 1;
        // Booleans are stored as 1 or 0, which matches the "== 1" checks in restorePreferences.
        String cST = String.format("update %s set %s = %x where %s = %x", "ZSETUP", tablefield, i, "ZMYID", Global.mActiveUser);
        DataBaseHelper.db.execSQL(cST);
    }
    public void writeBoolean2Pref(String tablefield, Boolean v4b) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(  tablefield, (v4b));
        editor.commit();
    }
    /**
     * Same as writeString, but for the row of the given user id rather than the active user's.
     */
    public void writeUsernameAsString(int iD, String tablefield, String v4s) {
        // quotes are doubled so the value stays inside its SQL string literal
        String cST = String.format("update %s set %s = '%s' where %s = %x", "ZSETUP", tablefield, String.valueOf(v4s).replace("'", "''"), "ZMYID", iD);
        DataBaseHelper.db.execSQL(cST);
    }
    /**
     * Sets a boolean column, such as an active flag, to 1 or 0 on the row of the given user id.
     */
    public void writeUseractiveAsBoolean(int iD, String tablefield, Boolean v4b) {
        int i = 0;
        if (v4b) i = 1;
        String cST = String.format("update %s set %s = %x where %s = %x", "ZSETUP", tablefield, i, "ZMYID", iD);
        DataBaseHelper.db.execSQL(cST);
    }
    public void writeFloat(String tablefield, Float v4f) {
        // Locale.ENGLISH makes the decimal separator a point, so 72.5 is written as 72.500000 and
        // not 72,500000, which SQL would not read as one number.
        String cST = String.format(Locale.ENGLISH, "update %s set %s = %f where %s = %x", "ZSETUP", tablefield, v4f, "ZMYID",  Global.mActiveUser);
        DataBaseHelper.db.execSQL(cST);

    }
    /**
     * Replaces the whole set stored under the key and commits synchronously.
     */
    public void writeStringSet2Pref(String tablefield, Set<String> v4st) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet(tablefield, v4st);
        editor.commit();
    }
    public void writeDate2Pref(String tablefield, Date d) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stored as epoch milliseconds, which restorePreferences turns back into a Date with
        // getLong.
        editor.putLong(tablefield, d.getTime());
        editor.commit();
    }
    public void writeDate(String tablefield, Date d) {
        long lv;

        // This is the reverse of the birthday read: milliseconds after
        // Constants.AUSGLEICHSWERT_DATUM are turned into whole seconds. Integer division drops the
        // rest, so 1 500 ms after that offset is stored as 1.
        lv = (d.getTime() - Constants.AUSGLEICHSWERT_DATUM)/1000;
        String cST = String.format("update %s set %s = %d where %s = %x", "ZSETUP", tablefield, lv, "ZMYID",  Global.mActiveUser);
        DataBaseHelper.db.execSQL(cST);
    }


    public static class WeightsActivity {
    }
}

/*
 * Opens a prebuilt SQLite file instead of building a schema in code. openDataBase first checks
 * whether DB_PATH + DB_NAME opens as a database. If it does not, copyDataBase copies bytes over it
 * from a ".bak" file beside it or from the app assets. The resulting read-write handle goes into
 * the public static db field, which every instance shares and close releases. The constructor can
 * rewrite the static DB_PATH, so it must run before openDataBase for the path to match the running
 * variant.
 */
package com.mivotix.ibody.app.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivotix.ibody.app.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DataBaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	public static String DB_PATH = "/data/data/com.mivotix.ibody/databases/";
	/**
	 * DB_NAME is both the file that gets opened and the stem of the backup name: copyDataBase
	 * reads DB_NAME + ".bak", e.g. "ibody.sqlite.bak", from beside the database or from the assets
	 * root.
	 */
	public static String DB_NAME = "ibody.sqlite";
	/**
	 * This is null until openDataBase assigns it, and close checks for that null. Because the
	 * field is static, a second openDataBase call replaces the handle that all instances see.
	 */
	public static SQLiteDatabase db;

	/**
	 * This context is used only by copyDataBase, to open the asset copy and to call
	 * deleteDatabase.
	 */
	private final Context myContext;

	/**
	 * The weights, blood-values and fitness constant groups all name table ZALL, with the same id,
	 * Z_ENT, user number, date and comment columns. These record kinds share one table, and each
	 * group repeats those shared column names.
	 */
	public static final String TBL_WEIGHTS = "ZALL";
	public static final String TBL_WEIGHTS_WEIGHT = "ZWEIGHTVALUE";
	public static final String TBL_WEIGHTS_ID = "Z_PK";
	public static final String TBL_WEIGHTS_ENTITTY_FILTER = "Z_ENT";
	public static final String TBL_WEIGHTS_USERNUMBER = "ZUSERNUMBER";
	public static final String TBL_WEIGHTS_HEADER_MONTH_YEAR = "MONTH_YEAR";
	public static final String TBL_WEIGHTS_TIDATE = "ZTIDATE";
	public static final String TBL_WEIGHTS_ENTRYCOMMENT = "ZENTRYCOMMENT";
	public static final String TBL_WEIGHTS_FAT = "ZFAT";
	public static final String TBL_WEIGHTS_MUSCLES = "ZMUSCLES";
	public static final String TBL_WEIGHTS_WATER = "ZWATER";
	public static final String TBL_WEIGHTS_BONES = "ZBONES";

	public static final String TBL_WEIGHTS_ARMINCM = "ZARMINCM";
	public static final String TBL_WEIGHTS_BREASTINC = "ZBREASTINCM";
	public static final String TBL_WEIGHTS_HIPINCM = "ZHIPINCM";
	public static final String TBL_WEIGHTS_LEGINCM = "ZLEGINCM";
	public static final String TBL_WEIGHTS_WAISTINCM = "ZWAISTINCM";

	public static final String TBL_BLOODVALUES = "ZALL";
	public static final String TBL_BLOODVALUES_ID = "Z_PK";
	public static final String TBL_BLOODVALUES_ENTITTY_FILTER = "Z_ENT";
	public static final String TBL_BLOODVALUES_USERNUMBER = "ZUSERNUMBER";
	public static final String TBL_BLOODVALUES_HEADER_MONTH_YEAR = "MONTH_YEAR";
	public static final String TBL_BLOODVALUES_TIDATE = "ZTIDATE";
	public static final String TBL_BLOODVALUES_ENTRYCOMMENT = "ZENTRYCOMMENT";

	public static final String TBL_BLOODVALUES_SYSTOL = "ZSYSTOL";
	public static final String TBL_BLOODVALUES_DIASTOL = "ZDIASTOL";
	public static final String TBL_BLOODVALUES_PULSE = "ZPULSE";
	public static final String TBL_BLOODVALUES_SO2 = "ZSO2";
	public static final String TBL_BLOODVALUES_TEMPERATURE = "ZTEMPERATURE";
	public static final String TBL_BLOODVALUES_BLOODSUGAR = "ZBLOODSUGAR";
	public static final String TBL_BLOODVALUES_CHOLESTEROL = "ZCHOLESTEROL";
	public static final String TBL_BLOODVALUES_HDL = "ZHDL";
	public static final String TBL_BLOODVALUES_LDL = "ZLDL";
	public static final String TBL_BLOODVALUES_TRIGLYCERIDE = "ZTRIGLYCERIDE";
	public static final String TBL_BLOODVALUES_LACTATE = "ZLACTATE";

	public static final String TBL_FITNESS = "ZALL";
	public static final String TBL_FITNESS_ID = "Z_PK";
	public static final String TBL_FITNESS_ENTITTY_FILTER = "Z_ENT";
	public static final String TBL_FITNESS_USERNUMBER = "ZUSERNUMBER";
	public static final String TBL_FITNESS_HEADER_MONTH_YEAR = "MONTH_YEAR";
	public static final String TBL_FITNESS_TIDATE = "ZTIDATE";
	public static final String TBL_FITNESS_ENTRYCOMMENT = "ZENTRYCOMMENT";

	public static final String TBL_FITNESS_SPORT_ID = "ZSPORT_ID";
	public static final String TBL_FITNESS_STEPS = "ZSTEPS";
	public static final String TBL_FITNESS_TIME = "ZTIME";
	public static final String TBL_FITNESS_CALORIES = "ZCALORIES";
	public static final String TBL_FITNESS_INTENSITY = "ZINTENSITY";
	public static final String TBL_FITNESS_LENGTH = "ZLENGTH";
	public static final String TBL_FITNESS_MAXSPEED = "ZMAXSPEED";
	public static final String TBL_FITNESS_MAXHF = "ZMAXHF";
	public static final String TBL_FITNESS_AVGHF = "ZAVGHF";
	public static final String TBL_FITNESS_CEK = "ZCEK";
	public static final String TBL_FITNESS_WATT = "ZWATT";
	public static final String TBL_FITNESS_BIKECADENCE = "ZBIKECADENCE";
	public static final String TBL_FITNESS_HFDATA = "ZHFDATA";
	public static final String TBL_FITNESS_KMLDATA = "ZKMLDATA";

	public static final String TBL_FITNESS_OPT_KIND = "ZOPT_KIND";
	public static final String TBL_FITNESS_OPT_SHOES = "ZOPT_SHOES";
	public static final String TBL_FITNESS_HEIGHTS = "ZHEIGHTS";

	public static final String TBL_SPORT = "ZSPORT";
	public static final String TBL_SPORT_MYID = "ZMYID";
	public static final String TBL_SPORT_IDNO = "ZIDNO";
	public static final String TBL_SPORT_OPT_KIND1 = "ZOPT_KIND1";
	public static final String TBL_SPORT_OPT_KIND2 = "ZOPT_KIND2";
	public static final String TBL_SPORT_OPT_KIND3 = "ZOPT_KIND3";
	public static final String TBL_SPORT_OPT_KIND4 = "ZOPT_KIND4";
	public static final String TBL_SPORT_OPT_KIND5 = "ZOPT_KIND5";
	public static final String TBL_SPORT_SPORTENTRYNAME = "ZSPORTENTRYNAME";
	public static final String TBL_SPORT_USERNUMBER = "ZUSERNUMBER";
	public static final String TBL_SPORT_OPT_SHOES1 = "ZOPT_SHOES1";
	public static final String TBL_SPORT_OPT_SHOES2 = "ZOPT_SHOES2";
	public static final String TBL_SPORT_OPT_SHOES3 = "ZOPT_SHOES3";
	public static final String TBL_SPORT_OPT_SHOES4 = "ZOPT_SHOES4";
	public static final String TBL_SPORT_OPT_SHOES5 = "ZOPT_SHOES5";
	public static final String TBL_SPORT_MES_UNIT = "ZMES_UNIT";
	public static final String TBL_SPORT_STRIDECORRECTION = "ZSTRIDECORRECTION";

	public static final String TBL_SPORT_TRACK_INTERVAL = "ZTRACK_INTERVAL";
	public static final String TBL_SPORT_NHFLIMITWARNINGS = "ZNHFLIMITWARNINGS";
	public static final String TBL_SPORT_NHFLOWERLIMIT = "ZNHFLOWERLIMIT";
	public static final String TBL_SPORT_NHFUPPERLIMIT = "ZNHFUPPERLIMIT";
	public static final String TBL_SPORT_NHFFREQUENCY = "ZNHFFREQUENCY";
	public static final String TBL_SPORT_ENTERCALORIESMANUALLY = "ZENTERCALORIESMANUALLY";
	public static final String TBL_SPORT_STRENTRYFIELDS = "ZSTRENTRYFIELDS";
	public static final String TBL_SPORT_GETLENGTHFROMFP = "ZGETLENGTHFROMFP";
	public static final String TBL_SPORT_GETSPEEDFROMFP = "ZGETSPEEDFROMFP";
	public static final String TBL_SPORT_GETLENGTHFROMBC = "ZGETLENGTHFROMBC";
	public static final String TBL_SPORT_GETSPEEDFROMBC = "ZGETSPEEDFROMBC";
	public static final String TBL_SPORT_CALORIESINCREASINGEVERY5KG = "ZCALORIESINCREASINGEVERY5KG";
	public static final String TBL_SPORT_CALORIESPERMINTO60KG = "ZCALORIESPERMINTO60KG";
	public static final String TBL_SPORT_BIKECIRCUMSTANCEINCM = "ZBIKECIRCUMSTANCEINCM";
	public static final String TBL_SPORT_SHOWHOURS = "ZSHOWHOURS";
	public static final String TBL_SPORT_SHOWMINUTES = "ZSHOWMINUTES";
	public static final String TBL_SPORT_SHOWSECONDS = "ZSHOWSECONDS";

	/**
	 * TBL_SETUP_USER_ID and TBL_SPORT_MYID both name column ZMYID, and TBL_SETUP_SPORT_ID and
	 * TBL_FITNESS_SPORT_ID both name ZSPORT_ID, each in its own table.
	 */
	public static final String TBL_SETUP = "ZSETUP";
	public static final String TBL_SETUP_USERNAME = "ZUSERNAME";
	public static final String TBL_SETUP_USER_ID = "ZMYID";
	public static final String TBL_SETUP_USERACTIVE = "ZUSERAKTIV";
	public static final String TBL_SETUP_TIBIRTHDAY = "ZTIBIRTHDAY";
	public static final String TBL_SETUP_GENDER = "ZGENDER";
	public static final String TBL_SETUP_HEIGHT_IN_CM = "ZHEIGHT_IN_CM";
	public static final String TBL_SETUP_WEIGHT_UNIT = "ZWEIGHT_UNIT";
	public static final String TBL_SETUP_GOALWEIGHT_IN_KG = "ZGOALWEIGHT_IN_KG";
	public static final String TBL_SETUP_MUSCLEENTRY = "ZMUSCLEENTRY";
	public static final String TBL_SETUP_BONESENTRY = "ZBONESENTRY";
	public static final String TBL_SETUP_FATENTRY = "ZFATENTRY";
	public static final String TBL_SETUP_WATERENTRY = "ZWATERENTRY";
	public static final String TBL_SETUP_PASSWORD = "ZPASSWORD";
	public static final String TBL_SETUP_WEEKSTARTSWITH = "ZBEGIN_WEEK";
	public static final String TBL_SETUP_MOL_UNIT = "ZMOL_UNIT";

	public static final String TBL_SETUP_WEIGHTENTRYFIELDS = "ZWEIGHTENTRYFIELDS";
	public static final String TBL_SETUP_BODYVALUESENTRYFIELDS = "ZBODYVALUESENTRYFIELD";
	public static final String TBL_SETUP_BLUETOOTH_HR = "ZNBLUETOOTHBELTIGNORE";
	public static final String TBL_SETUP_MES_UNIT = "ZMES_UNIT";
	public static final String TBL_SETUP_SPORT_ID = "ZSPORT_ID";
	public static final String TBL_SETUP_WITHINGS_USER = "ZWI_USER";
	public static final String TBL_SETUP_WITHINGS_PASSWORD = "ZWI_PASSWORD";
	public static final String TBL_SETUP_WITHINGS_MAIL = "ZWI_MAIL";
	public static final String TBL_SETUP_BMI_KIND = "ZBMIKIND";

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		// The version is fixed at 1 with no cursor factory. Since onCreate and onUpgrade do
		// nothing, this helper never creates or migrates tables, and every table comes from the
		// copied file.
		super(context, DB_NAME, null, 1);

		// DB_PATH is static, so this assignment changes the path for every later call on any
		// instance, including checkDataBase and copyDataBase. For any other vVersion value,
		// whatever DB_PATH already holds is kept.
		if (Global.vVersion == Global.VERSION.ATTRAC) {
			if (Global.isLiteVersion) {
				DB_PATH = "/data/data/com.attrac.nordicwalkinglite/databases/";
			} else {
				DB_PATH = "/data/data/com.attrac.nordicwalking/databases/";
			}
		} else if (Global.vVersion == Global.VERSION.ILOSEWEIGHT) {
			DB_PATH = "/data/data/com.mivotix.iloseweight/databases/";
		}

		this.myContext = context;
	}

	/**
	 * This stays empty because the file that getReadableDatabase creates in openDataBase is
	 * deleted and overwritten by copyDataBase right after.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	/**
	 * Raising the version passed to super would call this, and nothing would be migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		// The check tries a real read-write open instead of File.exists. A file that is present
		// but fails to open as SQLite counts as absent, and openDataBase then copies over it.
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		// The result is true only when the open succeeded. That handle is closed just before, so
		// the check leaves nothing open.
		return checkDB != null ? true : false;
	}

	/**
	 * Copies the database backup next to the database, or else the one from
	 * the local assets-folder, to the database in the system folder, from
	 * where it can be accessed and handled. This is done by transferring
	 * bytestream.
	 */
	public void copyDataBase() throws IOException {
		// Open your local db as the input stream
		String lang = "";
		InputStream myInput = null;
		
		// A backup beside the live database takes precedence over the asset copy. Asset data is
		// used only when this file is missing.
		File f = new File(DB_PATH + DB_NAME + ".bak");

		if(f.exists()) {
			myInput = new FileInputStream(DB_PATH + DB_NAME + ".bak");
		} else {
			lang = Locale.getDefault().getLanguage().toLowerCase();
			myInput = myContext.getAssets().open(DB_NAME + ".bak");
		}
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// delete database so we got a fresh one
		Boolean res = myContext.deleteDatabase(DB_PATH + DB_NAME);

		// Open the empty db as the output stream
		OutputStream myOutput = null;
		// The FileOutputStream creates the file at outFileName, or truncates it if it exists, so
		// the copy never mixes with older bytes.
		try {
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// The loop copies in chunks of at most 1024 bytes and stops when read returns -1 at
			// end of stream. For example, a 2500-byte source is written as 1024, 1024 and 452
			// bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams
			try {
				// The nested finally closes the input even if closing the output throws. The
				// output can be null if its constructor threw.
				if (myOutput != null) {
					myOutput.close();
				}
			} finally {
				myInput.close();
			}
		}
	}

	/**
	 * This must run before anything uses db. On first run it also fills the file from the bundled
	 * or backup copy.
	 */
	public void openDataBase() throws SQLException {
		// Open the database
		boolean dbexist = checkDataBase();
		if (dbexist) {
			// database already exist
		} else { /* database doesn't exist yet. Create empty db in standard */
			// The call makes the helper create its database file, and with it the databases
			// directory, before copyDataBase writes there. SQLiteOpenHelper keeps this connection
			// cached until super.close() runs in close.
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked Error, so callers that declare only
				// SQLException still see a failed copy as a thrown error.
				throw new Error("Error copying database");
			}
		}
		
		String myPath = DB_PATH + DB_NAME;
		// This opens a second, independent read-write handle on the same path and stores it in the
		// static field, separate from the helper's own cached connection.
		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor locCursor = db.rawQuery("PRAGMA journal_mode=OFF", null);
		locCursor.moveToNext();
		String resOfJournallock = locCursor.getString(0);
		locCursor.close();
	}

	@Override
	public synchronized void close() {
		// The static handle is closed first, then super.close() closes the helper's cached
		// connection. db keeps its closed reference afterwards, so calling openDataBase again is
		// the way to get a usable handle.
		if (db != null)
			db.close();

		super.close();
	}
}

/*
 * Keeps shared state in static fields, so every class reads and writes the same active user,
 * filters, data collections, current workout and location. Apart from mActiveUser, each field
 * holds Java's default (null, 0 or false) until other code assigns it.
 */
package com.mivotix.ibody.app;

import android.location.Location;
import android.widget.TextView;
import android.widget.Toast;

import com.mivotix.ibody.app.Bloodvalues.AllBloodValues;
import com.mivotix.ibody.app.DoItRight.AllUebungen;
import com.mivotix.ibody.app.Fitness.AllFitnesses;
import com.mivotix.ibody.app.Fitness.OneFitness;
import com.mivotix.ibody.app.Setup.SetupObject;
import com.mivotix.ibody.app.Sports.AllSports;
import com.mivotix.ibody.app.Tracking.OneTrack;
import com.mivotix.ibody.app.Weights.AllWeights;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import java.util.Date;

// Application-wide shared state
public class Global {
    public static int mActiveUser = 1;

    /**
     * EHZipUriProvider returns expMainFileNumber as the main expansion file version, so it must be
     * set before that provider is queried.
     */
    public static int expMainFileNumber, expPatchFileNumber;
    public static boolean isExpansionFileInstalled;
    public static long expFileSize;
    public static int pFilterKind;
    public static Date pDateFilterFrom, pDateFilterTo;
    public static VERSION vVersion;
    public enum VERSION {IBODY, ATTRAC, ILOSEWEIGHT};

    public static DataBaseHelper dbh;
    public static AllWeights aw;
    public static AllBloodValues ab;
    public static AllFitnesses af;
    public static AllSports as;
    public static TextView tvStatusText;
    public static String defaultStatusText;
    public static SetupObject so;
    public static AllUebungen au;
    public static OneFitness actFitness;
    public static OneTrack actTrack;
    public static String UDID;
    public static String sLanguage;
    public static short actHF;
    public static Location actLocation;
    public static Date dateLocationLastUpdated;
    public static String versionName;
    /**
     * As a boxed Boolean this stays null until assigned, and unboxing it before then throws a
     * NullPointerException.
     */
    public static Boolean isLiteVersion;
    public static Toast mainToast;

}

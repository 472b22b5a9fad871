/*
 * Robolectric tests of SetupObject persistence. The first test writes each kind of setting through
 * Global.so's typed writers: TBL_SETUP_ columns of the database, preferences through the 2Pref
 * writers, and another user's name and active flag by user number. It then builds MainActivity
 * again on the same database, which replaces Global.so, and checks that every value came back.
 * Next it switches Global.mActiveUser to 2 and restores again, to show which settings belong to
 * one user and which are shared. The second test checks the defaults of a fresh database.
 */
package com.mivotix.ibody.app.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.MainActivity;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The user's settings saved to the database and the preferences, restored by the next start, per user. */
@RunWith(RobolectricTestRunner.class)
public class SetupObjectTest {

    @After
    public void backToTheMainUser() {
        // Global is static and outlives a test, so without this reset a later test would start as
        // user 2.
        Global.mActiveUser = 1;
    }

    @Test
    public void settingsSavedAndRestoredAtTheNextStartForEachUser() {
        StartApp.start();
        SetupObject so = Global.so;
        // The apostrophe checks that a quote in the text survives the database round trip.
        so.writeString(DataBaseHelper.TBL_SETUP_USERNAME, "Anna O'Brien");
        so.writeInteger(DataBaseHelper.TBL_SETUP_GENDER, Constants.GENDER_FEMALE);
        so.writeInteger(DataBaseHelper.TBL_SETUP_HEIGHT_IN_CM, 172);
        so.writeFloat(DataBaseHelper.TBL_SETUP_GOALWEIGHT_IN_KG, 61.5f);
        // Ui.at counts months from 1, so this is 17 May, matching the "1980-05-17" check below.
        so.writeDate(DataBaseHelper.TBL_SETUP_TIBIRTHDAY, Ui.at(1980, 5, 17, 12, 0));
        so.writeInteger(DataBaseHelper.TBL_SETUP_WEIGHT_UNIT, Constants.POUND);
        so.writeInteger(DataBaseHelper.TBL_SETUP_MES_UNIT, Constants.IMPERIAL);
        so.writeInteger(DataBaseHelper.TBL_SETUP_MOL_UNIT, Constants.MGDL);
        so.writeInteger(DataBaseHelper.TBL_SETUP_WEEKSTARTSWITH, Constants.WEEK_STARTS_SUNDAY);
        so.writeInteger(DataBaseHelper.TBL_SETUP_BMI_KIND, Constants.BMI_KIND_DGE);
        so.writeInteger(DataBaseHelper.TBL_SETUP_FATENTRY, Constants.ABSOLUTE);
        so.writeBoolean(DataBaseHelper.TBL_SETUP_BLUETOOTH_HR, true);
        // The text holds a line break and pipe separators, and it must come back byte for byte.
        so.writeString(DataBaseHelper.TBL_SETUP_WEIGHTENTRYFIELDS, "3|Gewicht|1\n4|Fettanteil|0");
        // User 2's name and active flag are written by user number while user 1 is active. User 3
        // gets nothing, so it comes back with an empty name and inactive.
        so.writeUsernameAsString(2, DataBaseHelper.TBL_SETUP_USERNAME, "Ben");
        so.writeUseractiveAsBoolean(2, DataBaseHelper.TBL_SETUP_USERACTIVE, true);
        so.writeString2Pref("pPassword", "geheim");
        so.writeInteger2Pref("pFilterKind", Constants.TIMEFILTER.THISYEAR.ordinal());
        so.writeDate2Pref("pStartFilterFrom", Ui.at(2025, 1, 1, 0, 0));
        so.writeDate2Pref("pStartFilterTo", Ui.at(2025, 12, 31, 23, 59));

        // StartApp.start is not called, so the same database file is read again into a new
        // Global.so.
        Robolectric.buildActivity(MainActivity.class).setup(); // the next start, on the same database
        SetupObject back = Global.so;
        // An identity check: the values below come from storage, not from the object that was
        // written to.
        assertTrue(back != so);
        assertEquals("Anna O'Brien", back.pUserName);
        assertEquals(Constants.GENDER_FEMALE, back.pGender);
        assertEquals(172, back.pHeightInCm.intValue());
        assertEquals(61.5f, back.pGoalweightInKg, 0);
        assertEquals("1980-05-17", new SimpleDateFormat("yyyy-MM-dd").format(back.pBirthday));
        // Six unit settings are compared as one joined string, in the order weight unit, measuring
        // units, blood unit, week start, BMI kind and fat entry.
        assertEquals("2/1/1/0/1/1", back.pWeightUnit + "/" + back.pUnits + "/" + back.pBloodUnit + "/" + back.pWeekstartswith
                + "/" + back.pBMI_Kind + "/" + back.pFatEntry);
        assertTrue(back.pBluetoothHF);
        assertEquals("3|Gewicht|1\n4|Fettanteil|0", back.pWeightentryfields);
        assertEquals("geheim", back.pPassword);
        // The filter settings end up in Global's static fields rather than in the setup object.
        assertEquals(Constants.TIMEFILTER.THISYEAR.ordinal(), Global.pFilterKind);
        assertEquals(Ui.at(2025, 1, 1, 0, 0), Global.pDateFilterFrom);
        assertEquals(Ui.at(2025, 12, 31, 23, 59), Global.pDateFilterTo);
        // User 3 was never written, so the joined names end with an empty field.
        assertEquals("Anna O'Brien/Ben/", back.pUser1 + "/" + back.pUser2 + "/" + back.pUser3);
        assertTrue(back.pUser2Active);
        assertFalse(back.pUser3Active);
        assertTrue(back.pIsMainUser);

        // the second user has settings of his own; the app-wide ones are shared
        Global.mActiveUser = 2;
        // Restoring as user 2 reloads the per-user settings. Only the name was written for user 2,
        // so gender and weight unit fall back to male and kg, and pIsMainUser turns false.
        back.restorePreferences();
        assertEquals("Ben", back.pUserName);
        assertEquals(Constants.GENDER_MALE, back.pGender);
        assertEquals(Constants.KG, back.pWeightUnit);
        assertFalse(back.pIsMainUser);
    }

    @Test
    public void freshInstallFiltersTheWholeCurrentYearInMetricUnits() {
        StartApp.start();
        SetupObject so = Global.so;
        // A fresh install uses the free filter, with a range from 1 January to 31 December of the
        // current year.
        assertEquals(Constants.TIMEFILTER.FREEFILTER.ordinal(), so.pFilterKind);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals(year + "-01-01", day.format(so.pStartFilterFrom));
        assertEquals(year + "-12-31", day.format(so.pStartFilterTo));
        // The fresh install's defaults, joined in the order weight unit, measuring units, blood
        // unit, week start and BMI kind.
        assertEquals("1/0/0/1/0", so.pWeightUnit + "/" + so.pUnits + "/" + so.pBloodUnit + "/" + so.pWeekstartswith + "/" + so.pBMI_Kind);
    }
}

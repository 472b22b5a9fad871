/*
 * A Robolectric test of the sports list Global.as keeps for each active user. After a fresh start
 * it reads the 23 default names, switches Global.mActiveUser to 2 and reads them again, which
 * creates a second set of rows. A direct query on ZSPORT then counts the distinct ids. Look-ups by
 * id find a row whatever the active user, while look-ups by name use the active user. The test
 * ends with field flags, display flags and calorie values of default sports.
 */
package com.mivotix.ibody.app.Sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.helpers.DataBaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Each user gets the default sports on first use; look-ups by name and by id. */
@RunWith(RobolectricTestRunner.class)
public class AllSportsTest {

    @After
    public void backToTheMainUser() {
        // Global is static, so the active user is reset to keep user 2 from leaking into the next
        // test.
        Global.mActiveUser = 1;
    }

    @Test
    public void defaultSportsPerUserFoundByNameAndId() {
        StartApp.start();
        List<String> names = Global.as.getAllSportsAsStringArray();
        assertEquals(23, names.size());
        assertEquals("Badminton", names.get(0));
        assertEquals("Wandern", names.get(22));
        // A second call returns the same list, so the defaults are not added twice for the same
        // user.
        assertEquals(names, Global.as.getAllSportsAsStringArray()); // made once

        OneSport walk1 = Global.as.getSportsEntryAsObjectWithName("Walken");
        Global.mActiveUser = 2;
        assertEquals(names, Global.as.getAllSportsAsStringArray());
        OneSport walk2 = Global.as.getSportsEntryAsObjectWithName("Walken");
        // User 2 gets its own copy of each sport, with a distinct id and usernumber 2.
        assertNotEquals(walk1.myid, walk2.myid);
        assertEquals(2, walk2.usernumber.intValue());

        Cursor c = DataBaseHelper.db.rawQuery("SELECT ZMYID FROM ZSPORT", null);
        Set<String> ids = new HashSet<>();
        while (c.moveToNext()) ids.add(c.getString(0));
        c.close();
        // 46 is 23 defaults for each of two users. Collecting into a Set means a duplicate ZMYID
        // would show up as a smaller count.
        assertEquals(46, ids.size());

        // by id, whoever is active; an unknown id gives the active user's walking, an unknown name nothing
        assertEquals("Walken", Global.as.getSportsEntryAsObjectWithMyID(walk1.myid).sportEntryName);
        assertEquals(1, Global.as.getSportsEntryAsObjectWithMyID(walk1.myid).usernumber.intValue());
        // The id "0" matches no row and falls back to the active user's Walken, here user 2's.
        assertEquals(walk2.myid, Global.as.getSportsEntryAsObjectWithMyID("0").myid);
        assertNull(Global.as.getSportsEntryAsObjectWithName("Curling"));
        // A name with a quote gives null like any other unknown name, so the quote does not break
        // the look-up.
        assertNull(Global.as.getSportsEntryAsObjectWithName("O'Neill"));

        // what a default sport shows and how it counts
        OneSport jog = Global.as.getSportsEntryAsObjectWithName("Joggen");
        assertTrue(jog.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal()));
        assertTrue(jog.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_SHOES.ordinal()));
        assertFalse(Global.as.getSportsEntryAsObjectWithName("Badminton").isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal()));
        assertFalse(walk2.isFieldEnabled(Constants.GRAPHICMODES.GR_FITNESS_WATT.ordinal()));
        // Walking shows hours and minutes but not seconds.
        assertEquals("1/1/0", walk2.showHours.intValue() + "/" + walk2.showMinutes.intValue() + "/" + walk2.showSeconds.intValue());
        // The result scales with the second argument: 1.0 gives 230, and halving it to 0.5 gives
        // 115.
        assertEquals(230, jog.getCalories(80, 1.0));
        assertEquals(115, jog.getCalories(80, 0.5));
        assertEquals(6060, Global.as.getCalories(jog, 72, 30));
    }
}

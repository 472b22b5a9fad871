/*
 * Drives the guide screen and the exercise pages it opens through Robolectric. The open helper
 * finds an entry by group and name in the expandable list, clicks it, and builds the page from the
 * intent that click started. The cards helper then collects that page's exercise cards. Favourites
 * are toggled on a card and read back through a freshly restored SetupObject. They also show up as
 * cards on the favourites page, which is rebuilt on each open.
 */
package com.mivotix.ibody.app.DoItRight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.helpers.DataBaseHelper;
import com.mivotix.ibody.app.Setup.SetupObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The guide's groups, a page of exercise cards, a favourite toggled and kept per user. */
@RunWith(RobolectricTestRunner.class)
public class DoitsTest {

    /** Taps an entry of the guide's list and opens the page it leads to. */
    public static DoitsSubActivity open(String group, String entry) {
        // Each call builds a fresh guide screen, so the page it opens reflects the favourites
        // saved so far.
        DoitsActivity doits = Robolectric.buildActivity(DoitsActivity.class).setup().get();
        ExpandableListView lv = doits.findViewById(R.id.lv_alldoits);
        android.widget.ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // Both group and entry must match, so the same entry name under another group is
                // not tapped.
                if (a.getGroup(g).equals(group) && a.getChild(g, c).equals(entry)) {
                    a.getChildView(g, c, false, null, lv).performClick();
                }
            }
        }
        // The click starts the page, and its intent carries what the sub screen needs to build it.
        Intent page = shadowOf(doits).getNextStartedActivity();
        return Robolectric.buildActivity(DoitsSubActivity.class, page).setup().get();
    }

    /** The exercise cards of a page. */
    public static List<RelativeLayout> cards(DoitsSubActivity page) {
        List<RelativeLayout> cards = new ArrayList<>();
        // Only RelativeLayout children count as cards; other children of the page, such as plain
        // texts, are skipped.
        for (int i = 0; i < page.ll.getChildCount(); i++) {
            if (page.ll.getChildAt(i) instanceof RelativeLayout) cards.add((RelativeLayout) page.ll.getChildAt(i));
        }
        return cards;
    }

    private static String title(RelativeLayout card) {
        return ((TextView) card.findViewById(R.id.tvDoitTitle)).getText().toString();
    }

    private static int favouriteIcon(RelativeLayout card) {
        // The favourite button is the card's second child, and the resource id its drawable was
        // created from tells which icon is shown.
        return shadowOf(((ImageButton) card.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @After
    public void backToTheMainUser() {
        // Global.mActiveUser is static and the tests change it, so it is reset to keep later tests
        // on user 1.
        Global.mActiveUser = 1;
    }

    @Test
    public void groupsCardsAndAFavouriteKeptForItsUser() {
        StartApp.start();
        DoitsActivity doits = Robolectric.buildActivity(DoitsActivity.class).setup().get();
        android.widget.ExpandableListAdapter list = ((ExpandableListView) doits.findViewById(R.id.lv_alldoits)).getExpandableListAdapter();
        // The guide has these three groups, in this order.
        assertEquals(Arrays.asList("Grundlagen", "Übungen", "Favoriten"), Arrays.asList(list.getGroup(0), list.getGroup(1), list.getGroup(2)));
        assertEquals(8, list.getChildrenCount(1));
        assertEquals("Beinmuskulatur", list.getChild(1, 1));

        DoitsSubActivity legs = open("Übungen", "Beinmuskulatur");
        List<RelativeLayout> cards = cards(legs);
        assertEquals(8, cards.size());
        assertEquals("Kniebeugen", title(cards.get(2)));
        String text = ((TextView) cards.get(2).getChildAt(3)).getText().toString();
        assertTrue(text, text.length() > 20);
        assertEquals(R.drawable.favoriten_no, favouriteIcon(cards.get(2)));

        // The toggle is stored at once: a SetupObject newly restored from preferences already sees
        // exercise 23 as a favourite.
        cards.get(2).getChildAt(1).performClick();
        assertEquals(R.drawable.favoriten_yes, favouriteIcon(cards.get(2)));
        SetupObject restored = new SetupObject(RuntimeEnvironment.getApplication());
        restored.restorePreferences();
        assertTrue(restored.isIDFavoritUebung(23));
        // isIDFavoritUebung answers for the user active when it is called, so the same restored
        // object gives false once user 2 is active.
        Global.mActiveUser = 2;
        assertFalse(restored.isIDFavoritUebung(23));
        Global.mActiveUser = 1;

        List<RelativeLayout> favourites = cards(open("Favoriten", "Ihre Favoriten"));
        assertEquals(1, favourites.size());
        assertEquals("Kniebeugen", title(favourites.get(0)));
        // Tapping the icon on the favourites page removes the favourite, and a reopened page has
        // no cards.
        favourites.get(0).getChildAt(1).performClick();
        assertEquals(0, cards(open("Favoriten", "Ihre Favoriten")).size());
    }

    @Test
    public void techniquePageGivesThePoleLengthForTheUsersHeight() {
        StartApp.start();
        // The height is written and then restored, so the technique page reads 185 cm.
        Global.so.writeInteger(DataBaseHelper.TBL_SETUP_HEIGHT_IN_CM, 185);
        Global.so.restorePreferences();
        DoitsSubActivity page = open("Grundlagen", "Anleitung richtige Technik");
        List<String> texts = new ArrayList<>();
        // Only plain TextView children are collected, and the height and pole length text is among
        // them.
        for (int i = 0; i < page.ll.getChildCount(); i++) {
            View v = page.ll.getChildAt(i);
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        assertTrue(texts.toString(), texts.toString().contains("Körpergröße 185 cm\nStocklänge 123 cm"));
        assertEquals(3, cards(page).size()); // the three technique videos
    }
}

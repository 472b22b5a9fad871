/*
 * Robolectric tests of the purchase screen, run after StartApp.start has set up Global. The first
 * test reads the prices and the description, then taps buy and drives the main looper. It checks
 * the toast and Global.so's purchase flag, both in memory and after restorePreferences reloads it.
 * The second test starts RedeemServer before building the screen and polls with waitFor until the
 * redeem row shows. It then checks a short code, rejected as soon as it is tapped, and a code in
 * full format, refused by the server. The server is stopped in finally, so a failed assertion
 * still releases it.
 */
package com.mivotix.ibody.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The modules offered unpaid, a purchase that ends unpaid, a redeem code refused. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseViewActivityTest {

    private static String text(PurchaseViewActivity screen, int id) {
        // The cast to TextView lets this read a Button as well; toString turns the CharSequence
        // into a String that assertEquals can compare.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Volley answers on a background thread: waits until the main looper has the answer handled. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s. Each round sleeps so the background thread can
        // post its answer, then idles the main looper so the answer is handled. The loop stops as
        // soon as the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked again after the loop, so a timeout fails with "no answer"
        // instead of passing unnoticed.
        assertTrue("no answer", done.getAsBoolean());
    }

    @Test
    public void modulesOfferedWithPricesAndABuyThatEndsUnpaid() {
        StartApp.start();
        PurchaseViewActivity screen = Robolectric.buildActivity(PurchaseViewActivity.class).setup().get();
        // Runs whatever setup posted to the main looper before any view is read.
        ShadowLooper.idleMainLooper();
        assertEquals("2,99 €", text(screen, R.id.tvFullversionPrice));
        assertEquals("Blutwerte-Modul", text(screen, R.id.tvFullversionDesc));
        assertEquals("2,99 €", text(screen, R.id.tvPriceFitness));
        Button buyBlood = screen.findViewById(R.id.btnPurchaseFullversion);
        assertTrue(buyBlood.isEnabled());

        // The purchase ends canceled in this environment: the toast says so and the flag stays
        // false, so the buy button stays visible.
        buyBlood.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.so.pBloodModulePurchased);
        assertEquals(View.VISIBLE, buyBlood.getVisibility());
        // Reloading the settings from storage shows the canceled purchase was not saved either.
        Global.so.restorePreferences();
        assertFalse(Global.so.pBloodModulePurchased);
    }

    @Test
    public void redeemCodeRefusedByTheCodeServer() throws Exception {
        StartApp.start();
        // Started before the screen is built, because the screen shows the redeem row only once
        // the server answers.
        HttpServer server = RedeemServer.start(RuntimeEnvironment.getApplication());
        try {
            PurchaseViewActivity screen = Robolectric.buildActivity(PurchaseViewActivity.class).setup().get();
            View redeem = screen.findViewById(R.id.llRedeem);
            waitFor(() -> redeem.getVisibility() == View.VISIBLE); // the server offers redeeming

            EditText code = screen.findViewById(R.id.etRedeemCode);
            // A three-character code is refused on the click itself: the toast is read with no
            // wait, so no server answer is involved.
            code.setText("ABC");
            screen.findViewById(R.id.btnRedeem).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Code ist 3-stellig"));

            // A code in the full format passes the local check and goes to the server, whose
            // refusal comes back asynchronously, hence waitFor.
            code.setText("ABCD-1234-XY");
            screen.findViewById(R.id.btnRedeem).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Der Code ist ungültig"));
            // After the refusal the fitness module is still unbought and its buy button is still
            // offered.
            assertFalse(Global.so.pFitnessModulePurchased);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPurchaseFitness).getVisibility());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Builds an owned purchase signed by a freshly generated RSA key, then starts the app and the
 * purchase screen and checks that the purchase is refused: an error toast appears, the blood
 * module flag stays false and the full version button stays visible. The shared owned list is
 * cleared after each test so no purchase carries into the next.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.PurchaseViewActivity;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The purchase check: an owned purchase that the app's key didn't sign grants nothing. */
@RunWith(RobolectricTestRunner.class)
public class ForgedPurchaseTest {

    @After
    public void nothingOwned() {
        BillingClient.owned.clear();
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsRefused() throws Exception {
        String json = "{\"productId\":\"ilw_blood\",\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}";
        Signature rsa = Signature.getInstance("SHA1withRSA");
        // A new key pair on each run gives a well-formed signature that does not come from the
        // app's key.
        rsa.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        rsa.update(json.getBytes(StandardCharsets.UTF_8));
        BillingClient.owned.add(new Purchase(json, Base64.encodeToString(rsa.sign(), Base64.NO_WRAP)));

        StartApp.start();
        PurchaseViewActivity screen = Robolectric.buildActivity(PurchaseViewActivity.class).setup().get();
        // Runs the queued main-looper tasks so the purchase check and its toast finish before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast("Error : Invalid Purchase"));
        assertFalse(Global.so.pBloodModulePurchased);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPurchaseFullversion).getVisibility());
    }
}

/* Stand-in for the Play billing library's client (com.android.billingclient.api, the 3.x API). No store
 * can be reached here, so it answers as the store does for an account that has bought nothing: it lists
 * the app's two products with their prices, a purchase flow ends without a purchase, and no purchase is
 * owned. Answers come on the main thread, after the call returns, as the store's do. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The store's in-app products: id, price, description. */
    private static final String[][] PRODUCTS = {
            {"ilw_blood", "2,99 €", "Blutwerte-Modul"},
            {"ilw_fitness", "2,99 €", "Fitness-Modul"}};

    /** The purchases the account owns. Nothing here adds one, since no purchase can be paid. */
    static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.type)) {
            for (String[] p : PRODUCTS) {
                if (params.skus.contains(p[0])) { found.add(new SkuDetails(p[0], p[1], p[2])); }
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(SkuType.INAPP.equals(skuType) ? new ArrayList<>(owned) : new ArrayList<>());
    }

    /** There is no way to pay here: the flow ends as when the buyer cancels, or says the product is owned. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase p : owned) {
            if (p.getSku().equals(params.skuDetails.getSku())) { code = BillingResponseCode.ITEM_ALREADY_OWNED; }
        }
        final BillingResult result = new BillingResult(code, "");
        handler.post(() -> listener.onPurchasesUpdated(result, null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) {
                p.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code, "");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}

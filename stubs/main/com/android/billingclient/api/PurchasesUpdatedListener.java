/* Stand-in for the Play billing library's listener for purchase flow results (com.android.billingclient.api, 3.x API). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

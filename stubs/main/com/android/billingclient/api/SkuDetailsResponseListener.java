/* Stand-in for the Play billing library's listener for product queries (com.android.billingclient.api, 3.x API). */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

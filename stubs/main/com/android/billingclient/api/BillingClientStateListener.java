/* Stand-in for the Play billing library's listener for the store connection (com.android.billingclient.api, 3.x API). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
